package dk.jalrolix.dispatch.messaging;

/**
 * Per-tenant factory for named topics. String topics and resource topics with the same name are
 * separate topics.
 */
public interface MessageService {

  /**
   * Create a topic for communication. Topics must not use resource identifiers
   */
  Topic<String> createTopic(String name);

  /**
   * Create a topic that exchanges resource identifiers. 
   */
  Topic<ResourceIdentifier> createResourceTopic(String name);

}
