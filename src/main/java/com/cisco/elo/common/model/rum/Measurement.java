/*
 * Jackson binding for one set of metric samples: a typed Value, three long timestamps, a sample
 * count and interval, a metric name and an empty metadata object. ResourceUtilization holds an
 * array of these. Unknown keys are ignored; primitive fields read 0 when their key is absent,
 * while value, metricName and measurementmeta stay null.
 */
package com.cisco.elo.common.model.rum;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Measurement {

	private Value value;
	/**
	 * Timestamps are kept as raw long numbers with no unit conversion, so the getters return
	 * whatever unit the JSON carried.
	 */
	private long logTime;
	private long startTime;
	private long endTime;
	private int numSamples;
	private int sampleInterval;
	private String metricName;
	/**
	 * Bound to "measurement_meta"; MeasurementMeta declares no properties, so any content under
	 * that key is dropped on read.
	 */
	private MeasurementMeta measurementmeta;

	@JsonProperty("value")
	public Value getValue() {
		return this.value;
	}

	@JsonProperty("value")
	public void setValue(Value value) {
		this.value = value;
	}

	@JsonProperty("log_time")
	public long getLogTime() {
		return this.logTime;
	}

	@JsonProperty("log_time")
	public void setLogTime(long logTime) {
		this.logTime = logTime;
	}

	@JsonProperty("start_time")
	public long getStartTime() {
		return this.startTime;
	}

	@JsonProperty("start_time")
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	@JsonProperty("end_time")
	public long getEndTime() {
		return this.endTime;
	}

	@JsonProperty("end_time")
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	@JsonProperty("num_samples")
	public int getNumSamples() {
		return this.numSamples;
	}

	@JsonProperty("num_samples")
	public void setNumSamples(int numSamples) {
		this.numSamples = numSamples;
	}

	@JsonProperty("sample_interval")
	public int getSampleInterval() {
		return this.sampleInterval;
	}

	@JsonProperty("sample_interval")
	public void setSampleInterval(int sampleInterval) {
		this.sampleInterval = sampleInterval;
	}

	@JsonProperty("metric_name")
	public String getMetricName() {
		return this.metricName;
	}

	@JsonProperty("metric_name")
	public void setMetricName(String metricName) {
		this.metricName = metricName;
	}

	@JsonProperty("measurement_meta")
	public MeasurementMeta getMeasurementmeta() {
		return this.measurementmeta;
	}

	@JsonProperty("measurement_meta")
	public void setMeasurementmeta(MeasurementMeta measurementmeta) {
		this.measurementmeta = measurementmeta;
	}
}
