package org.cytaren.carservice.db;

import java.util.Date;

/**
 * A maintenance of a car, from the OVERHAUL table: the haul reading and the date it was done.
 */
public class Overhaul {

    private Long id;
    private long carId;
    private int haul;
    private Date date;

    public Overhaul() {
    }

    public Overhaul(Long id, long carId, int haul, Date date) {
        this.id = id;
        this.carId = carId;
        this.haul = haul;
        this.date = date;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getCarId() {
        return carId;
    }

    public void setCarId(long carId) {
        this.carId = carId;
    }

    public int getHaul() {
        return haul;
    }

    public void setHaul(int haul) {
        this.haul = haul;
    }

    /** Not null once stored: the DATE column is required. */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
