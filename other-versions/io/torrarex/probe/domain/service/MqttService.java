/*
 * MQTT publishing contract: publish per device name, publish to a full topic, report the topic
 * base, and an init method.
 */
package io.torrarex.probe.domain.service;

import javax.annotation.PostConstruct;

public interface MqttService {

    @PostConstruct
    public void init();

    public void publish(String deviceName, String payload);
    public void publishAbsolute(String topic, String payload);
    public String getTopicBase();

    public String topicBase = null;
}
