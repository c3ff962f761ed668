package com.car.common.model;

/**
 * One line of a test result from the camera, sent as "name=value" (for example "SD card=OK").
 */
public class Item {
    public String name;
    public String value;

    public static Item fromString(String text) {
        Item item = new Item();
        int split = text.indexOf('=');
        item.name = split < 0 ? text : text.substring(0, split);
        item.value = split < 0 ? "" : text.substring(split + 1);
        return item;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
