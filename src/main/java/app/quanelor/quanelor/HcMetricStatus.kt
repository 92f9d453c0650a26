/*
 * Defines four status values: GRANTED, DENIED, ERROR and TRUNCATED.
 */
package app.quanelor.quanelor

enum class HcMetricStatus { GRANTED, DENIED, ERROR, TRUNCATED }
