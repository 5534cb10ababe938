// Stand-in for the B4A runtime exception wrapper (LastException, Application_Error), written from this project's callers.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.AbsObjectWrapper;

public class B4AException extends AbsObjectWrapper<Exception> {
    public String getMessage() { return getObject().getMessage(); }
}
