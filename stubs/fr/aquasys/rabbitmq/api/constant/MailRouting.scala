// Stand-in for the in-house RabbitMQ client library fr.aquasys.rabbitmq, which no registry serves:
// the exchange, queue and routing key names of the mail service.
package fr.aquasys.rabbitmq.api.constant

object MailRouting {
  val MAIL_EXCHANGE = "mail"
  val MAIL_RPC = "mail.rpc"
  val MAIL_SUPPORT_SEND = "mail.support.send"
  val MAIL_ADMIN_SEND = "mail.admin.send"
  val MAIL_TOPIC = "mail.topic"
  val MAIL_SEND = "mail.send"
  val MAIL_PING = "mail.ping"
}
