// Stand-in for the platform: a mutable holder of one value.
package kd.bos.dataentity;

public class RefObject<T> {

    private T value;

    public RefObject(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
