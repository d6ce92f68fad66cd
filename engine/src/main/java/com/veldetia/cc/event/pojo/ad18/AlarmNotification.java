/*
 * Notification received over AD18. It adds a category with its text, an alarm text and an alarm
 * type to the common alarm fields. It only holds values and has no logic of its own.
 */
package com.veldetia.cc.event.pojo.ad18;

import com.veldetia.cc.event.pojo.Notification;

/**
 * An alarm received over the AD18 protocol.
 */
public class AlarmNotification extends Notification {

    private String category;
    private String categoryText;
    private String alarmText;
    /**
     * One of the five AlarmType values.
     */
    private AlarmType alarmType;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategoryText() {
        return categoryText;
    }

    public void setCategoryText(String categoryText) {
        this.categoryText = categoryText;
    }

    public String getAlarmText() {
        return alarmText;
    }

    public void setAlarmText(String alarmText) {
        this.alarmText = alarmText;
    }

    public AlarmType getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(AlarmType alarmType) {
        this.alarmType = alarmType;
    }
}
