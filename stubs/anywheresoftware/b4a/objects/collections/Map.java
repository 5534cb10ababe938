// Stand-in for the B4A runtime class Map, written from this project's callers.
package anywheresoftware.b4a.objects.collections;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Map extends AbsObjectWrapper<Map.MyMap> {
    public static class MyMap extends LinkedHashMap<Object, Object> { }

    public void Initialize() { setObject(new MyMap()); }
    public Object Put(Object key, Object value) { return getObject().put(key, value); }
    public Object Get(Object key) { return getObject().get(key); }
    public Object GetDefault(Object key, Object def) { return getObject().getOrDefault(key, def); }
    public boolean ContainsKey(Object key) { return getObject().containsKey(key); }
    public Object Remove(Object key) { return getObject().remove(key); }
    public void Clear() { getObject().clear(); }
    public int getSize() { return getObject().size(); }
    public BA.IterableList Keys() { return listOf(new ArrayList<>(getObject().keySet())); }
    public BA.IterableList Values() { return listOf(new ArrayList<>(getObject().values())); }
    public Object GetKeyAt(int index) { return new ArrayList<>(getObject().keySet()).get(index); }
    public Object GetValueAt(int index) { return new ArrayList<>(getObject().values()).get(index); }

    private static List listOf(java.util.List<Object> items) {
        List l = new List();
        l.setObject(items);
        return l;
    }
}
