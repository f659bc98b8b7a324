// Stand-in for the in-house RabbitMQ client library fr.aquasys.rabbitmq, which no registry serves:
// an RPC server on amqp-client, against the broker on RABBITMQ_HOST (else localhost).
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.{AMQP, ConnectionFactory, DeliverCallback}
import play.api.Logger
import play.api.libs.json.{JsValue, Json}

import scala.util.Properties

trait RPC {
  /**
   * @return (queueName, exchange, Seq[(function to execute, routingKey, class of deserialized object)])
   */
  def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])])

  locally {
    val (queue, exchange, handlers) = initRPC()
    val factory = new ConnectionFactory()
    factory.setHost(Properties.envOrElse("RABBITMQ_HOST", "localhost"))
    val channel = factory.newConnection().createChannel()
    channel.exchangeDeclare(exchange, "direct")
    channel.queueDeclare(queue, false, false, false, null)
    handlers.foreach { case (_, routingKey, _) => channel.queueBind(queue, exchange, routingKey) }
    val byKey = handlers.map { case (function, routingKey, _) => routingKey -> function }.toMap

    // Each delivery goes to the function of its routing key; the String it returns is the reply.
    val callback: DeliverCallback = (_, delivery) => try {
      val properties = delivery.getProperties
      val reply = byKey(delivery.getEnvelope.getRoutingKey)(Json.parse(delivery.getBody))
      val replyProperties = new AMQP.BasicProperties.Builder().correlationId(properties.getCorrelationId).build()
      channel.basicPublish("", properties.getReplyTo, replyProperties, reply.getBytes("UTF-8"))
    } catch {
      case e: Exception => Logger("rabbitmq").error(s"RPC on $queue failed", e)
    }
    channel.basicConsume(queue, true, callback, (_: String) => ())
  }
}
