/*
 * Hands out one MessageService per tenant, cached by tenant id. The services are Redis-backed and
 * share one RedissonClient, or in-process, depending on the flag given to builder. In Redis mode
 * the constructor reads the mode, node list, credentials and pool sizes from the global
 * environment properties. It then configures Redisson for cluster, sentinel or single-server use
 * and creates the client. stop() shuts that client down; in local mode there is no client and
 * stop() does nothing.
 */
package dk.jalrolix.dispatch.messaging.impl;

import dk.jalrolix.dispatch.messaging.MessageService;
import dk.jalrolix.dispatch.util.PropertyUtils;

import java.util.HashMap;
import java.util.Map;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.ClusterServersConfig;
import org.redisson.config.Config;
import org.redisson.config.SentinelServersConfig;
import org.redisson.config.SingleServerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageServiceProvider {

  Logger log = LoggerFactory.getLogger(MessageServiceProvider.class);
  /**
   * Defaults for the subscription pool size and the number of subscriptions per connection when
   * the properties are not set.
   */
  private static final int MAX_CONNECTIONS = 50000;
  private static final int SUBSCRIPTIONS_PER_CONNECTION = 25;

  private final boolean useRedis;
  private final Map<String, MessageService> messageServices = new HashMap<>();
  private final RedissonClient client;

  private static final String REDIS_MODE_CLUSTER = "cluster";
  private static final String REDIS_MODE_SENTINEL = "sentinel";
  private static final String REDIS_MODE_SINGLE = "single";

  public static MessageServiceProvider builder(boolean useRedis) {
    // Returns a finished provider. With useRedis true, the Redis configuration is read and the
    // client created right here.
    return new MessageServiceProvider(useRedis);
  }

  private MessageServiceProvider(boolean useRedis) {
    this.useRedis = useRedis;
    if (useRedis) {
      Config redisConfig = new Config();

      String redisMode = PropertyUtils.getGlobalEnvironmentPropertyUtils()
          .getString("redisMode", REDIS_MODE_CLUSTER);
      // A comma-separated node list; single-server mode uses only its first entry.
      String[] redisNodes = PropertyUtils.getGlobalEnvironmentPropertyUtils()
          .getString("redisNodes", "redis://redis:6379").split(",");
      String username = PropertyUtils.getGlobalEnvironmentPropertyUtils().getString("redisUsername", "default");
      String password = PropertyUtils.getGlobalEnvironmentPropertyUtils().getStringSecret("redisPassword", "");
      String sentinelPassword = PropertyUtils.getGlobalEnvironmentPropertyUtils().getStringSecret("redisSentinelPassword", "");

      int subscriptionConnectionPoolSize = PropertyUtils.getGlobalEnvironmentPropertyUtils()
          .getInt("redisSubscriptionConnectionPoolSize", MAX_CONNECTIONS);
      int subscriptionsPerConnection = PropertyUtils.getGlobalEnvironmentPropertyUtils()
          .getInt("redisSubscriptionsPerConnection", SUBSCRIPTIONS_PER_CONNECTION);
      // By default this is ceilDiv(subscription pool, subscriptions per connection), capped at
      // MAX_CONNECTIONS: with the defaults, 50000 / 25 gives 2000. A subscriptionsPerConnection of
      // zero makes ceilDiv throw ArithmeticException.
      int masterConnectionPoolSize = PropertyUtils.getGlobalEnvironmentPropertyUtils().getInt(
          "redisMasterConnectionPoolSize",
          Math.min(Math.ceilDiv(subscriptionConnectionPoolSize, subscriptionsPerConnection), MAX_CONNECTIONS));
      // Falls back to the master pool size when not configured.
      int slaveConnectionPoolSize = PropertyUtils.getGlobalEnvironmentPropertyUtils()
          .getInt("redisSlaveConnectionPoolSize", masterConnectionPoolSize);

      // Arrow cases do not fall through, and an unknown mode throws, so the provider is never
      // built without a server configuration.
      switch (redisMode) {
      case REDIS_MODE_CLUSTER -> {
        ClusterServersConfig config = redisConfig.useClusterServers().addNodeAddress(redisNodes);
        // Username and password are applied only when both are non-empty.
        if (!username.isEmpty() && !password.isEmpty()) {
          config.setUsername(username).setPassword(password);
        }
        config.setMasterConnectionPoolSize(masterConnectionPoolSize);
        config.setSlaveConnectionPoolSize(slaveConnectionPoolSize);
        config.setSubscriptionConnectionPoolSize(subscriptionConnectionPoolSize);
        config.setSubscriptionsPerConnection(subscriptionsPerConnection);
      }
      case REDIS_MODE_SENTINEL -> {
        SentinelServersConfig config = redisConfig.useSentinelServers().addSentinelAddress(redisNodes);
        config.setMasterConnectionPoolSize(masterConnectionPoolSize);
        config.setSlaveConnectionPoolSize(slaveConnectionPoolSize);
        config.setSubscriptionConnectionPoolSize(subscriptionConnectionPoolSize);
        config.setSubscriptionsPerConnection(subscriptionsPerConnection);
        String redisSentinelMaster = PropertyUtils.getGlobalEnvironmentPropertyUtils()
            .getString("redisMaster", "");
        // The sentinel master name and sentinel password are set only when configured.
        if (!redisSentinelMaster.isEmpty()) {
          config.setMasterName(redisSentinelMaster);
        }
        if (!sentinelPassword.isEmpty()) {
          config.setSentinelPassword(sentinelPassword);
        }
        if (!username.isEmpty() && !password.isEmpty()) {
          config.setUsername(username).setPassword(password);
        }
      }
      case REDIS_MODE_SINGLE -> {
          SingleServerConfig config = redisConfig.useSingleServer()
              .setAddress(redisNodes[0])
              .setUsername(PropertyUtils.getGlobalEnvironmentPropertyUtils()
                  .getStringSecret("redisUsername", null));
        if (!username.isEmpty() && !password.isEmpty()) {
            config.setUsername(username).setPassword(password);
          }
        // A single server has one connection pool, sized from the master value; the slave size is
        // not used in this mode.
        config.setConnectionPoolSize(masterConnectionPoolSize);
        config.setSubscriptionConnectionPoolSize(subscriptionConnectionPoolSize);
        config.setSubscriptionsPerConnection(subscriptionsPerConnection);
      }
      default -> {
          log.error("Unsupported Redis mode " + redisMode);
          throw new RuntimeException("Unsupported Redis mode " + redisMode);
        }
      }

      // The one client shared by every RedisMessageService this provider creates.
      client = Redisson.create(redisConfig);
    } else {
      client = null;
    }

  }

  public MessageService getMessageService(String tenantId) {
    // A plain HashMap cache: each tenant gets its service on the first request, and later requests
    // return the same instance.
    return messageServices.computeIfAbsent(tenantId, this::createMessageService);
  }

  private MessageService createMessageService(String tenantId) {
    if (useRedis) {
      log.info("Providing Redis message service for tenant={}", tenantId);
      return new RedisMessageService(tenantId, client);
    } else {
      log.info("Providing local message service for tenant={}", tenantId);
      return new LocalMessageService(tenantId);
    }
  }

  public void stop() {
    // Local mode leaves client null, so there is nothing to shut down.
    if (client != null)
      client.shutdown();
  }

}
