package org.cytaren.carservice.model;

/**
 * One entry of the car screen's flat list: the type tells what the value is (a Car, an Overhaul
 * or a Supplies).
 */
public class CarOverhaulSupplies {

    public enum Type {
        CAR, OVERHAUL, SUPPLIES
    }

    private final Type type;
    private final Object value;

    public CarOverhaulSupplies(Type type, Object value) {
        this.type = type;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
