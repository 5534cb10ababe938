// Stand-in for the B4A runtime interface ObjectWrapper, written from this project's callers.
package anywheresoftware.b4a;

public interface ObjectWrapper<T> {
    T getObject();
    void setObject(T o);
}
