/*
 * In-process MessageService for one tenant. It keeps string topics and resource topics in separate
 * concurrent maps and creates each LocalTopicWrapper once per name.
 */
package dk.jalrolix.dispatch.messaging.impl;

import dk.jalrolix.dispatch.messaging.MessageService;
import dk.jalrolix.dispatch.messaging.ResourceIdentifier;
import dk.jalrolix.dispatch.messaging.Topic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalMessageService implements MessageService {
  Logger log = LoggerFactory.getLogger(LocalMessageService.class);
  
  private final String tenantId;
  private final Map<String, Topic<String>> topics = new ConcurrentHashMap<>();
  private final Map<String, Topic<ResourceIdentifier>> resourceTopics = new ConcurrentHashMap<>();

  public LocalMessageService(String tenantId) {
    this.tenantId = tenantId;
  }

  @Override
  public Topic<String> createTopic(String name) {
    log.info("Creating string topic tenant={} topic={}", tenantId, name);
    // computeIfAbsent returns the existing wrapper for a repeated name, though the log line above
    // is written on every call. Tenant "t1" and name "alerts" give the topic name "t1_s_alerts".
    return topics.computeIfAbsent(name, s -> new LocalTopicWrapper<>(tenantId, tenantId + "_s_" + s));
  }

  @Override
  public Topic<ResourceIdentifier> createResourceTopic(String name) {
    log.info("Creating resource topic tenant={} topic={}", tenantId, name);
    // Same caching, with the "_r_" marker, so a string topic and a resource topic with the same
    // name stay distinct.
    return resourceTopics.computeIfAbsent(name, s -> new LocalTopicWrapper<>(tenantId, tenantId + "_r_" + s));
  }

}
