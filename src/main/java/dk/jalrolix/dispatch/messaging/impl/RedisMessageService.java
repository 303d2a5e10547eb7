/*
 * Redis-backed MessageService for one tenant. Each topic name maps to a Redisson reliable topic
 * named tenant + "_s_" + name for strings or tenant + "_r_" + name for resource identifiers. The
 * topic is wrapped in a RedissonReliableTopicWrapper together with its payload class and cached,
 * so repeated calls with one name share one wrapper. The tenant prefix keeps tenants apart on the
 * client they share.
 */
package dk.jalrolix.dispatch.messaging.impl;

import dk.jalrolix.dispatch.messaging.MessageService;
import dk.jalrolix.dispatch.messaging.ResourceIdentifier;
import dk.jalrolix.dispatch.messaging.Topic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RedisMessageService implements MessageService {

  Logger log = LoggerFactory.getLogger(RedisMessageService.class);

  private final String tenantId;
  private final RedissonClient redissonClient;
  private final Map<String, Topic<String>> topics = new ConcurrentHashMap<>();
  private final Map<String, Topic<ResourceIdentifier>> resourceTopics = new ConcurrentHashMap<>();

  public RedisMessageService(String tenantId, RedissonClient redissonClient) {
    this.tenantId = tenantId;
    this.redissonClient = redissonClient;
  }

  @Override
  public Topic<String> createTopic(String name) {
    log.info("Creating string topic tenant={} topic={}", tenantId, name);
    // The String.class argument tells the wrapper the payload type of this topic.
    return topics.computeIfAbsent(name,
            s -> new RedissonReliableTopicWrapper<>(String.class,
                    redissonClient.getReliableTopic(tenantId + "_s_" + s)));
  }

  @Override
  public Topic<ResourceIdentifier> createResourceTopic(String name) {
    log.info("Creating resource topic tenant={} topic={}", tenantId, name);
    return resourceTopics.computeIfAbsent(name,
            s -> new RedissonReliableTopicWrapper<>(ResourceIdentifier.class,
                    redissonClient.getReliableTopic(tenantId + "_r_" + s)));
  }

  /**
   * Deletes the reliable topic behind each string topic created so far. Resource topics are not
   * touched, and the cached wrappers stay in the map.
   */
  public void deleteAllTopics() {
    for (Map.Entry<String, Topic<String>> t : topics.entrySet()) {
      // The cast holds because createTopic only ever stores RedissonReliableTopicWrapper instances
      // in topics.
      RedissonReliableTopicWrapper r = (RedissonReliableTopicWrapper)t.getValue();
      r.delete();
    }
  }
}
