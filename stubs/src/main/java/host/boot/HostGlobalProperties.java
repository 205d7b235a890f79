// Stand-in: the global property store that NeoForge's loader gives Mixin.
package host.boot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.spongepowered.asm.service.*;

public class HostGlobalProperties implements IGlobalPropertyService {
    record Key(String name) implements IPropertyKey {}
    private final Map<IPropertyKey, Object> map = new ConcurrentHashMap<>();

    public IPropertyKey resolveKey(String n) { return new Key(n); }
    @SuppressWarnings("unchecked") public <T> T getProperty(IPropertyKey k) { return (T) map.get(k); }
    public void setProperty(IPropertyKey k, Object v) { if (v == null) map.remove(k); else map.put(k, v); }
    @SuppressWarnings("unchecked") public <T> T getProperty(IPropertyKey k, T d) { return (T) map.getOrDefault(k, d); }
    public String getPropertyString(IPropertyKey k, String d) { Object v = map.get(k); return v == null ? d : v.toString(); }
}
