// Stand-in for the B4A runtime class List, written from this project's callers.
package anywheresoftware.b4a.objects.collections;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

import java.util.ArrayList;

public class List extends AbsObjectWrapper<java.util.List<Object>> implements BA.IterableList {
    public void Initialize() { setObject(new ArrayList<>()); }
    public void Add(Object o) { getObject().add(o); }
    public Object Get(int index) { return getObject().get(index); }
    public void Set(int index, Object o) { getObject().set(index, o); }
    public void RemoveAt(int index) { getObject().remove(index); }
    public void Clear() { getObject().clear(); }
    public int getSize() { return getObject().size(); }
    public int IndexOf(Object o) { return getObject().indexOf(o); }

    // Numbers are compared by value, anything else by its text.
    public void Sort(boolean ascending) {
        getObject().sort((a, b) -> {
            int r = a instanceof Number && b instanceof Number ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
                    : String.valueOf(a).compareTo(String.valueOf(b));
            return ascending ? r : -r;
        });
    }
}
