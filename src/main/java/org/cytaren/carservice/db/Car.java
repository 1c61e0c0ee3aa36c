/*
 * Plain data object for one row of the CAR table, filled and read by CarDao. Year, service haul
 * and service months are primitive ints stored in NOT NULL columns and read back as 0 at the
 * least. The id, the haul unit index and every String field may be null, and a null one is stored
 * as SQL NULL.
 */
package org.cytaren.carservice.db;

/**
 * A car of the CAR table. The service period fields hold the interval between maintenances: a
 * haul, whose unit is picked by index, and a number of months.
 */
public class Car {

    /**
     * Null until the car is inserted, when CarDao.updateKeyAfterInsert copies the new row id in.
     */
    private Long id;
    private String mark;
    private String model;
    private int year;
    private String numberPlate;
    private String vim;
    private String color;
    /**
     * The interval's haul amount; its unit comes from servicePeriodHaulUnitIndex, not from this
     * name.
     */
    private int servicePeriodMiles;
    /**
     * An Integer rather than an int, so "not set" (null) stays distinct from index 0 in both the
     * object and the column.
     */
    private Integer servicePeriodHaulUnitIndex;
    private int servicePeriodMonths;
    private String owner;
    private String misc;

    /**
     * Leaves every field at its Java default: null for the id and text fields, 0 for the ints.
     */
    public Car() {
    }

    /**
     * Note the argument order: owner follows the number plate here, while its column comes after
     * the service period ones.
     */
    public Car(Long id, String mark, String model, int year, String numberPlate, String owner,
               String vim, String color, int servicePeriodMiles, Integer servicePeriodHaulUnitIndex,
               int servicePeriodMonths, String misc) {
        // Each argument goes to the field of the same name, so only the parameter order differs
        // from the column order.
        this.id = id;
        this.mark = mark;
        this.model = model;
        this.year = year;
        this.numberPlate = numberPlate;
        this.owner = owner;
        this.vim = vim;
        this.color = color;
        this.servicePeriodMiles = servicePeriodMiles;
        this.servicePeriodHaulUnitIndex = servicePeriodHaulUnitIndex;
        this.servicePeriodMonths = servicePeriodMonths;
        this.misc = misc;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getNumberPlate() {
        return numberPlate;
    }

    public void setNumberPlate(String numberPlate) {
        this.numberPlate = numberPlate;
    }

    public String getVim() {
        return vim;
    }

    public void setVim(String vim) {
        this.vim = vim;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getServicePeriodMiles() {
        return servicePeriodMiles;
    }

    public void setServicePeriodMiles(int servicePeriodMiles) {
        this.servicePeriodMiles = servicePeriodMiles;
    }

    public Integer getServicePeriodHaulUnitIndex() {
        return servicePeriodHaulUnitIndex;
    }

    public void setServicePeriodHaulUnitIndex(Integer servicePeriodHaulUnitIndex) {
        this.servicePeriodHaulUnitIndex = servicePeriodHaulUnitIndex;
    }

    public int getServicePeriodMonths() {
        return servicePeriodMonths;
    }

    public void setServicePeriodMonths(int servicePeriodMonths) {
        this.servicePeriodMonths = servicePeriodMonths;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getMisc() {
        return misc;
    }

    public void setMisc(String misc) {
        this.misc = misc;
    }
}
