/*
 * Declares an empty model class with no fields or behavior.
 */
package com.bosch.measuringmaster.model;

public class TradeModel {
}
