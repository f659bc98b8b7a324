// Stand-in for the in-house RabbitMQ client library fr.aquasys.rabbitmq, which no registry serves:
// a consumer of the broker's topic exchange amq.topic on amqp-client, against the broker on
// RABBITMQ_HOST (else localhost).
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.{ConnectionFactory, DeliverCallback}
import play.api.Logger
import play.api.libs.json.{JsValue, Json}

import scala.util.Properties

trait Topic {
  /**
   * @return (queueName, function to execute with (routingKey, message))
   */
  def initTopic(): (String, (String, JsValue) => Unit)

  locally {
    val (queue, function) = initTopic()
    val factory = new ConnectionFactory()
    factory.setHost(Properties.envOrElse("RABBITMQ_HOST", "localhost"))
    val channel = factory.newConnection().createChannel()
    channel.queueDeclare(queue, false, false, false, null)
    channel.queueBind(queue, "amq.topic", "#")

    val callback: DeliverCallback = (_, delivery) => try {
      function(delivery.getEnvelope.getRoutingKey, Json.parse(delivery.getBody))
    } catch {
      case e: Exception => Logger("rabbitmq").error(s"Topic message on $queue failed", e)
    }
    channel.basicConsume(queue, true, callback, (_: String) => ())
  }
}
