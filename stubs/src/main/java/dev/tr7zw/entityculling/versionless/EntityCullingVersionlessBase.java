// Stand-in for Entity Culling's shared base: its static switch for culling.
package dev.tr7zw.entityculling.versionless;

public abstract class EntityCullingVersionlessBase {
    public static boolean enabled = true;
}
