/*
 * Sends an email through a Mailer built from explicit settings or environment variables, and if
 * that asynchronous send fails, retries over a direct SMTPS transport with a hand-built MIME
 * message. When both an IMAP host and port are given, it also builds a separate copy of the
 * message and appends it, marked as seen, to the "Sent" folder. The implicit addr class turns
 * strings into InternetAddress values for the sender and recipients. The IMAP copy starts right
 * after the send is launched, not after it finishes, so it does not wait for the delivery result.
 */
package utils

import jakarta.mail.Message
import jakarta.mail.internet.{InternetAddress, MimeBodyPart, MimeMessage}

import scala.concurrent.ExecutionContext.Implicits.global

import scala.util.{Failure, Success}
import fr.aquasys.rabbitmq.util.LogUtil

object Mail {

  /**
   * Implicit conversion that lets any String act as an address: "name" `@` "domain" builds
   * name@domain, and .addr parses the whole string as one address.
   */
  implicit class addr(name: String) {
    def `@`(domain: String) = new InternetAddress(s"$name@$domain")

    /**
     * Turns `@` into a String => InternetAddress function value under a plain name.
     */
    def at = `@` _

    def addr = new InternetAddress(name)
  }

  /**
   * method to send an email
   *
   * @param to         , the recipient's email address
   * @param from       , the sender's email address
   * @param subject    , the subject's email message
   * @param content    , the message contents
   * @param logUtil    , implicit logger
   */
  def send(to: String, from: String, subject: String, content: String, defaultLogin: Option[String], defaultHost: Option[String], defaultPort: Option[String], defaultPassword: Option[String], hostImap: Option[String], portImap: Option[String])(implicit logUtil: LogUtil): Unit = {
     // Plain-text overload: wraps content in Text for the Mailer path and passes the same raw
     // string as htm, which the fallback and IMAP copies use as their HTML body.
     this.send(to, from, subject, Text(content), defaultLogin, defaultHost, defaultPort, defaultPassword, content, hostImap, portImap)
  }

  /**
   * method to send an email
   *
   * @param to         the recipient's email address
   * @param from       the sender's email address
   * @param subject    the subject's email message
   * @param myContent  the message contents
   * @param logUtil    implicit logger
   */
  def send(to: String, from: String, subject: String, myContent: Content, defaultLogin: Option[String], defaultHost: Option[String], defaultPort: Option[String], defaultPassword: Option[String], htm: String, hostImap: Option[String], portImap: Option[String])(implicit logUtil: LogUtil): Unit = {
    // Each setting uses the explicit Option first, then the environment variable, then a default:
    // "25" for the port and an empty string for the others. port.toInt below throws
    // NumberFormatException on a non-numeric value.
    val host = defaultHost.getOrElse(scala.util.Properties.envOrElse("MAIL_HOST", ""))
    val port = defaultPort.getOrElse(scala.util.Properties.envOrElse("MAIL_PORT", "25"))
    val login = defaultLogin.getOrElse(scala.util.Properties.envOrElse("MAIL_LOGIN", ""))
    val psswd = defaultPassword.getOrElse(scala.util.Properties.envOrElse("MAIL_PASSWORD", ""))

    // A non-empty login turns on authentication, STARTTLS and debug output. With an empty login
    // the Mailer connects without authenticating.
    val mailer = if (login.length > 0) Mailer(host, port.toInt)
      .auth(true)
      .as(login, psswd)
      .debug(true).startTls(true)()
    else Mailer(host, port.toInt)()

    mailer.session.as(
                         defaultLogin.getOrElse(scala.util.Properties.envOrElse("MAIL_LOGIN", "")),
                         defaultLogin.getOrElse(scala.util.Properties.envOrElse("MAIL_PASSWORD", "")))

    // Recipients are split on ';', so "a@x;b@y" gives two To addresses. The call returns a Future,
    // so send returns before delivery is known.
    val f = mailer.apply(Envelope.from(from.addr)
      .to(to.split(';').map(_.addr): _*)
      .subject(subject)
      .content(myContent))

    // Runs on the global execution context once the Future completes. No failure is rethrown to
    // the caller.
    f.onComplete {
      case Success(m) => logUtil.info(s"message delivered to : $to with subject : $subject")
      case Failure(t) =>

        // fall back to a direct SMTPS transport with a hand-built message
        try {
          // Reuses the Mailer's session but opens an smtps transport, connecting with the same
          // resolved host, port and credentials.
          val session = mailer._session
          val transport = session.getTransport("smtps");
          val host = defaultHost.getOrElse(scala.util.Properties.envOrElse("MAIL_HOST", ""))
          val port = defaultPort.getOrElse(scala.util.Properties.envOrElse("MAIL_PORT", "25"))
          val login = defaultLogin.getOrElse(scala.util.Properties.envOrElse("MAIL_LOGIN", ""))
          val psswd = defaultPassword.getOrElse(scala.util.Properties.envOrElse("MAIL_PASSWORD", ""))

          transport.connect(host, port.toInt, login, psswd)
          // Anonymous MimeMessage subclass whose initializer copies the subject, sender,
          // recipients, reply-to and headers from a freshly built Envelope.
          val msg = new MimeMessage(session) {

            val e = Envelope.from(from.addr)
              .to(to.split(';').map(_.addr): _*)
              .subject(subject)
              .content(myContent)
            e.subject.foreach {
                // A charset given with the subject is passed by name, so the subject header is
                // encoded with it.
                case (subj, Some(charset)) => setSubject(subj, charset.name)
                case (subj, None)          => setSubject(subj)
              }
              setFrom(e.from)
              for (a <- e.to) {
                addRecipient(Message.RecipientType.TO, a)
              }
              for (a <- e.cc) {
                addRecipient(Message.RecipientType.CC, a)
              }
              for (a <- e.bcc) {
                addRecipient(Message.RecipientType.BCC, a)
              }
              e.replyTo.foreach(a => setReplyTo(Array(a)))
              e.headers.foreach(h => addHeader(h._1, h._2))

              // The setContent call on the next line replaces the text set by setText, so this
              // part's body is htm as UTF-8 text/html.
              val textBodyPart = new MimeBodyPart
              textBodyPart.setText(myContent.toString(), "UTF-8", "html")
              textBodyPart.setContent(htm, "text/html; charset=UTF-8")

              val textBodyPart2 = new MimeBodyPart
              textBodyPart2.setHeader("Content-Transfer-Encoding", "quoted-printable")
              textBodyPart2.setContent(myContent.toString(), "text/html; charset=utf-8")

              val mmp = new Multipart()
              mmp.add(textBodyPart)

              mmp.add(textBodyPart2)
              // The message body is a multipart that holds textBodyPart alone, so the sent HTML is
              // the htm string.
              setContent(new Multipart(Seq(textBodyPart)).parts)
          }
          // The recipients are split from to again, so this send reaches only the To addresses.
          // The finally block closes the transport even when sending throws.
          try transport.sendMessage(msg, to.split(';').map(_.addr))
          finally transport.close()
        } catch {
          // The logged message is from t, the Mailer's failure, while ex is printed only to
          // stdout.
          case ex: Exception =>
            println(ex)
            logUtil.error(s"An error has occured: ${t.getMessage} from $from to $to")
        }
    }

    // copy the message into the IMAP "Sent" folder
    if(hostImap.isDefined && portImap.isDefined) {
      // Any exception while building or storing the copy is caught below, so the caller never sees
      // it.
      try {
        println("***************************************")
        println("Copy du message dans la boite d'envoi")
        println("***************************************")

        val props = new java.util.Properties()
        // The copy uses a session with empty properties. getDefaultInstance returns a JVM-wide
        // session once one has been created.
        val session = jakarta.mail.Session.getDefaultInstance(props, null)

        // Built the same way as the fallback message, with htm as the only body part.
        val message = new MimeMessage(session) {
          val e = Envelope.from(from.addr)
            .to(to.split(';').map(_.addr): _*)
            .subject(subject)
            .content(myContent)
          e.subject.foreach {
              case (subj, Some(charset)) => setSubject(subj, charset.name)
              case (subj, None)          => setSubject(subj)
            }
            setFrom(e.from)
            for (a <- e.to) {
              addRecipient(jakarta.mail.Message.RecipientType.TO, a)
            }
            for (a <- e.cc) {
              addRecipient(jakarta.mail.Message.RecipientType.CC, a)
            }
            for (a <- e.bcc) {
              addRecipient(jakarta.mail.Message.RecipientType.BCC, a)
            }
            e.replyTo.foreach(a => setReplyTo(Array(a)))
            e.headers.foreach(h => addHeader(h._1, h._2))

            val textBodyPart = new MimeBodyPart
            textBodyPart.setText(myContent.toString(), "UTF-8", "html")
            textBodyPart.setContent(htm, "text/html; charset=UTF-8")

            val textBodyPart2 = new MimeBodyPart
            textBodyPart2.setHeader("Content-Transfer-Encoding", "quoted-printable")
            textBodyPart2.setContent(myContent.toString(), "text/html; charset=utf-8")

            val mmp = new Multipart()
            mmp.add(textBodyPart)

            mmp.add(textBodyPart2)
            setContent(new Multipart(Seq(textBodyPart)).parts)
        }

        // Connects over imaps to the given host and port, using the login and password resolved at
        // the start of send. portImap must parse as an Int.
        val store = session.getStore("imaps")
        store.connect(hostImap.get, portImap.get.toInt, login, psswd)

        try {
          // Récupère le répertoire sendbox
          val sendbox = store.getFolder("Sent")
          // READ_WRITE is needed to append. The message is flagged SEEN before appending, so it
          // does not show as unread in Sent.
          sendbox.open(jakarta.mail.Folder.READ_WRITE)

          //Positionner les indicateurs du message
          message.setFlag(jakarta.mail.Flags.Flag.SEEN, true)

          //Créer un tableau contenant notre message
          val tabMessage = Array[jakarta.mail.Message](message)

          //Ajoute le(s) message(s) au répertoire
          sendbox.appendMessages(tabMessage)

          //Fermer le répertoire sans expulser les messages marqués "deleted"
          sendbox.close(false)
        } finally {
          //Libère les resources associées au dossier, ferme la connexion IMAP
          store.close()
        }
      } catch {
        // IMAP failures are logged with the sender and recipients and then dropped.
        case ex: Exception =>
          println(ex)
          logUtil.error(s"An error has occured: ${ex.getMessage} from $from to $to")
      }
    }
  }
}
