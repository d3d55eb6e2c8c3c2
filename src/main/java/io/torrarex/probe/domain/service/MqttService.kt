/*
 * Publishing contract for MQTT topics under a base prefix. The companion field shares that base
 * statically once an implementation sets it.
 */
package io.torrarex.probe.domain.service

import javax.annotation.PostConstruct

interface MqttService {

    companion object {
        
        lateinit var topicBase: String; 
    
    }    
    
    @PostConstruct
    fun init()

    fun publish(topic: String, payload: String);

    fun publishAbsolute(topic: String, payload: String)

    val topicBase: String
    
}
