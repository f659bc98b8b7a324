/*
 * Sends an Envelope over SMTP. Mailer.apply(host, port) starts a Settings. Its chained methods add
 * session properties and an optional login. Settings.apply() turns them into a jakarta.mail
 * Session wrapped in a Mailer. Calling that Mailer with an Envelope builds a MimeMessage on the
 * session and sends it inside a Future on the given ExecutionContext.
 */
package utils

import java.util.Properties

import jakarta.mail.internet.MimeMessage
import jakarta.mail.{Authenticator, Message, PasswordAuthentication, Session, Transport}

import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters._

/**
 * Sends envelopes through the SMTP server that its session names.
 */
case class Mailer(_session: Session = Defaults.session) {
  /**
   * Reads the properties back into Settings but not the login, which exists only inside the
   * session's Authenticator.
   */
  def session: Mailer.Settings = Mailer.Settings(_session.getProperties.asScala.toMap)

  /**
   * The Future fails with the exception when sending fails.
   */
  def apply(envelope: Envelope)(implicit ec: ExecutionContext): Future[Unit] = Future {
    val message = new MimeMessage(_session)
    envelope.subject.foreach {
      case (subject, Some(charset)) => message.setSubject(subject, charset.name)
      case (subject, None) => message.setSubject(subject)
    }
    message.setFrom(envelope.from)
    envelope.to.foreach(message.addRecipient(Message.RecipientType.TO, _))
    envelope.cc.foreach(message.addRecipient(Message.RecipientType.CC, _))
    envelope.bcc.foreach(message.addRecipient(Message.RecipientType.BCC, _))
    envelope.replyTo.foreach(address => message.setReplyTo(Array(address)))
    envelope.headers.foreach { case (name, value) => message.addHeader(name, value) }
    envelope.contents match {
      case Text(body) => message.setText(body, "UTF-8")
      case multipart: Multipart => message.setContent(multipart.parts)
    }
    // Transport.send blocks the Future's thread, and any exception it throws becomes the Future's
    // failure.
    Transport.send(message)
  }
}

object Mailer {
  def apply(host: String, port: Int): Settings =
    Settings(Map("mail.smtp.host" -> host, "mail.smtp.port" -> port.toString))

  /**
   * SMTP session properties, and the login when one is given.
   */
  case class Settings(properties: Map[String, String], login: Option[(String, String)] = None) {
    def auth(auth: Boolean): Settings = set("mail.smtp.auth", auth)

    def as(login: String, password: String): Settings = copy(login = Some((login, password)))

    def debug(debug: Boolean): Settings = set("mail.debug", debug)

    def startTls(startTls: Boolean): Settings = set("mail.smtp.starttls.enable", startTls)

    def apply(): Mailer = {
      val props = new Properties()
      properties.foreach { case (key, value) => props.setProperty(key, value) }
      // Without a login the session has no Authenticator. With one, the Authenticator hands over
      // the pair when the server asks, which JavaMail does only when mail.smtp.auth is true.
      Mailer(login.fold(Session.getInstance(props)) { case (user, password) =>
        Session.getInstance(props, new Authenticator {
          override def getPasswordAuthentication = new PasswordAuthentication(user, password)
        })
      })
    }

    /**
     * Stores booleans as "true" or "false", and a repeated key replaces its earlier value in the
     * Map.
     */
    private def set(key: String, value: Boolean): Settings = copy(properties = properties + (key -> value.toString))
  }
}
