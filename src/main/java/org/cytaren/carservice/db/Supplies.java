package org.cytaren.carservice.db;

/**
 * A supply used in a maintenance, from the SUPPLIES table. The picture is the file name of an
 * image in the app's internal storage, or null.
 */
public class Supplies {

    private Long id;
    private long overhaulId;
    private String code;
    private String info;
    private String customName;
    private String quantity;
    private String picture;

    public Supplies() {
    }

    public Supplies(Long id, long overhaulId, String code, String info, String customName,
                    String quantity, String picture) {
        this.id = id;
        this.overhaulId = overhaulId;
        this.code = code;
        this.info = info;
        this.customName = customName;
        this.quantity = quantity;
        this.picture = picture;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getOverhaulId() {
        return overhaulId;
    }

    public void setOverhaulId(long overhaulId) {
        this.overhaulId = overhaulId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
