// Stand-in for Minecraft's Identifier: namespace:path.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier parse(String s) {
        // Characters are not checked here, unlike Minecraft's parse, which throws on invalid ones.
        int i = s.indexOf(':');
        return i < 0 ? new Identifier("minecraft", s) : new Identifier(s.substring(0, i), s.substring(i + 1));
    }

    public static Identifier tryParse(String s) {
        return s == null || s.isEmpty() ? null : parse(s);
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
