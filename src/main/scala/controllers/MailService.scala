package controllers

import javax.inject.{Inject, Singleton}

import domain.MailInput
import fr.aquasys.rabbitmq.api.constant.MailRouting
import fr.aquasys.rabbitmq.api.{RPC, Topic}
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.JsValue

/**
 * Serves both RPC and topic traffic: RPC handlers return a String as the reply, while topic
 * handlers return Unit, so nothing is sent back.
 */
@Singleton
class MailService @Inject()(mailController: MailController, logUtil: LogUtil)
  extends RPC with Topic {
  /**
   *
   * @return (queueName : String, exchange : String,
   *          Seq[(function to execute, routingKey : String, class of deserialize Object]])
   */
  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) =
    (MailRouting.MAIL_RPC, MailRouting.MAIL_EXCHANGE, Seq(
      (mailController.sendMailSupport, MailRouting.MAIL_SUPPORT_SEND, Some(MailInput.reads.getClass)),
      (mailController.sendMailAdmin, MailRouting.MAIL_ADMIN_SEND, Some(MailInput.reads.getClass))
    ))

  /**
   *
   * @return (queueName : String, function to execute with (routingKey : String, message))
   */
  override def initTopic(): (String, (String, JsValue) => Unit) = {
    (MailRouting.MAIL_TOPIC, { (routingKey: String, message: JsValue) =>
      // Only MAIL_SEND is handled on the topic; every other routing key goes to the error branch
      // instead of failing the match.
      routingKey match {
        case MailRouting.MAIL_SEND => mailController.send(message)
        case key: String => logUtil.error("Bad routing key : " + key)
      }
    })
  }
}
