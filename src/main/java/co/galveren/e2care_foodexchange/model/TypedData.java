/*
 * Generic holder pairing a value of any type T with an integer type tag.
 */
package co.galveren.e2care_foodexchange.model;

public class TypedData<T> {
    public T data;
    public int type;
}
