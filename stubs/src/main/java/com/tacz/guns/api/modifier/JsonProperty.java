// Stand-in for TACZ's JsonProperty: the value an attachment's data gives one modifier.
package com.tacz.guns.api.modifier;

public class JsonProperty<T> {
    private final T value;

    public JsonProperty(T value) {
        this.value = value;
    }

    public T getValue() { return value; }

    @Override public String toString() { return String.valueOf(value); }
}
