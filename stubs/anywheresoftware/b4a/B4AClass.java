// Stand-in for the B4A runtime interface B4AClass, written from this project's callers.
package anywheresoftware.b4a;

public interface B4AClass {
    BA getBA();
    boolean IsInitialized();

    public abstract static class ImplB4AClass implements B4AClass {
        protected BA ba;
        public BA getBA() { return ba; }
        public BA getActivityBA() { return ba; }
        public boolean IsInitialized() { return ba != null; }
    }
}
