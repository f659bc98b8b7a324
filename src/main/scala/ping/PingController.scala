package ping

import javax.inject.Singleton

import fr.aquasys.rabbitmq.api.RPC
import fr.aquasys.rabbitmq.api.constant.MailRouting
import play.api.libs.json.{JsValue, Json}

/**
 * Health check over RabbitMQ: answers every mail.ping request that the service is up.
 */
@Singleton
class PingController extends RPC {
  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) =
    (MailRouting.MAIL_PING, MailRouting.MAIL_EXCHANGE, Seq((ping, MailRouting.MAIL_PING, None)))

  def ping(message: JsValue): String = Json.obj("status" -> 200).toString
}
