/**
 * A growable list of objects.
 */
public class ObjectList {
    public int size;

    private Object[] elements = new Object[8];

    public void add(Object element) {
        // When full, the capacity doubles (8, 16, 32…), so the ninth add copies 8 elements into a
        // 16-slot array.
        if (size == elements.length) {
            Object[] grown = new Object[size * 2];
            System.arraycopy(elements, 0, grown, 0, size);
            elements = grown;
        }
        elements[size++] = element;
    }

    public Object get(int index) {
        // Only the upper bound is checked here; a negative index still fails on the array access
        // with the same exception type.
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return elements[index];
    }

    public void removeAt(int index) {
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // Shifts every later element down one, so removing index 1 of 4 moves two, then nulls the
        // freed last slot.
        System.arraycopy(elements, index + 1, elements, index, size - index - 1);
        elements[--size] = null;
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            elements[i] = null;
        }
        size = 0;
    }

    public void copyTo(Object[] target) {
        // Target must hold at least size elements.
        System.arraycopy(elements, 0, target, 0, size);
    }

    /**
     * The element at index as an int; the elements are Short or Byte values.
     */
    public int intValueAt(int index) {
        Object element = get(index);
        if (element instanceof Short) {
            return ((Short) element).shortValue();
        }
        return ((Byte) element).byteValue();
    }
}
