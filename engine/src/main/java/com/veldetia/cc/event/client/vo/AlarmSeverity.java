/*
 * The three severities a client alarm line can carry; decode trims and upper-cases the field
 * before matching.
 */
package com.veldetia.cc.event.client.vo;

public enum AlarmSeverity {
    INFO,
    WARNING,
    ERROR
}
