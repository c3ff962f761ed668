package com.car.ad;

/**
 * One ad play to report. `id` is its `t_report` row, -1 while it has none.
 */
class ReportItem {
    long id = -1;
    long adId;
    long clientId;
    long playTime;
    int clicked = -1;
    String city;
    String model;
    String token;

    @Override
    public String toString() {
        return "ReportItem{id=" + id + ", adId=" + adId + ", clientId=" + clientId + ", playTime=" + playTime
                + ", clicked=" + clicked + ", city=" + city + ", model=" + model + "}";
    }
}
