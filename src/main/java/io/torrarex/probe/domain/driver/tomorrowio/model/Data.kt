package io.torrarex.probe.domain.driver.tomorrowio.model

/**
 * The forecast reply: data.timelines[].intervals[] with each interval's start time and cloud cover.
 */
class Data(val data: ForecastData)

class ForecastData(val timelines: List<Timeline?>?)

class Timeline(val intervals: List<Interval?>?)

class Interval(val startTime: String, val values: Values?)

class Values(val cloudCover: Double)
