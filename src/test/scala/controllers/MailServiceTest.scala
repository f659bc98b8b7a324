/*
 * Runs the mail service end to end. The companion starts GreenMail on dynamic SMTP and IMAPS
 * ports, builds the Play application, writes the SMTP host, port and sender into the parametres
 * table, and opens a RabbitMQ channel. Each test either publishes on amq.topic, where nothing
 * replies, or makes an RPC call on the mail exchange. It then polls GreenMail until the expected
 * mails arrive. The application and table are shared by every test, so a test removes its own
 * settings in finally.
 */
package controllers

import java.io.{File, FileOutputStream}
import java.net.{URL, URLClassLoader}
import java.nio.file.Files
import java.security.Security
import java.util.Properties
import java.util.concurrent.{ArrayBlockingQueue, TimeUnit}
import java.util.jar.{JarEntry, JarOutputStream}

import anorm._
import com.icegreen.greenmail.util.{DummySSLSocketFactory, GreenMail, GreenMailUtil, ServerSetup, ServerSetupTest}
import com.rabbitmq.client.{AMQP, Channel, ConnectionFactory, DeliverCallback}
import fr.aquasys.rabbitmq.api.constant.MailRouting
import jakarta.mail.Session
import jakarta.mail.internet.MimeMessage
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import play.api.Application
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsObject, Json}

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

/**
 * Runs the application as Play does, with its own application.conf and Module, against the local
 * PostgreSQL and RabbitMQ, and GreenMail as the SMTP and IMAPS server.
 */
class MailServiceTest {
  import MailServiceTest._

  /**
   * Expects the semicolon-separated to field to give one mail per address, with the request's from
   * as sender.
   */
  @Test def sendsPlainTextToEachRecipient(): Unit = {
    publish(MailRouting.MAIL_SEND, mail("plain1@example.org;plain2@example.org", "Essai texte", "Bonjour"))
    for (to <- Seq("plain1@example.org", "plain2@example.org")) {
      val message = received(to).head
      assertEquals("Essai texte", message.getSubject)
      assertEquals("Bonjour", GreenMailUtil.getBody(message))
      assertEquals("app@example.org", message.getFrom.head.toString)
    }
  }

  /**
   * The service runs in this JVM, so it can read the temp file by path. It must send the HTML part
   * first, then the file named after it, with the SENDER setting as sender.
   */
  @Test def sendsHtmlWithAttachmentFromSender(): Unit = {
    val file = File.createTempFile("rapport", ".txt")
    Files.writeString(file.toPath, "contenu du rapport")
    publish(MailRouting.MAIL_SEND, mail("html@example.org", "Essai html", "<b>Rapport</b>")
      ++ Json.obj("isHtml" -> true, "attach" -> file.getPath))
    val message = received("html@example.org").head
    assertEquals("noreply@example.org", message.getFrom.head.toString)
    val parts = message.getContent.asInstanceOf[jakarta.mail.Multipart]
    assertTrue(parts.getBodyPart(0).isMimeType("text/html"))
    assertEquals("<b>Rapport</b>", parts.getBodyPart(0).getContent)
    assertEquals(file.getName, parts.getBodyPart(1).getFileName)
    assertEquals("contenu du rapport", parts.getBodyPart(1).getContent)
  }

  @Test def supportRequestSendsTheSupportTemplate(): Unit = {
    // Support requests carry extra fields that must all appear in the body, and the subject gains
    // a prefix.
    val reply = rpc(MailRouting.MAIL_SUPPORT_SEND, mail("support@example.org", "Bug", "Le graphique ne charge pas")
      ++ Json.obj("date" -> "15/12/2026", "url" -> "https://app.example.org/12", "navigator" -> "Firefox", "screen" -> "1920x1080"))
    assertEquals("""{"status":200}""", reply)
    val message = received("support@example.org").head
    assertEquals("[ Support ] Bug", message.getSubject)
    val body = GreenMailUtil.getBody(message)
    Seq("Le graphique ne charge pas", "15/12/2026", "https://app.example.org/12", "Firefox", "1920x1080")
      .foreach(text => assertTrue(text, body.contains(text)))
  }

  @Test def adminRequestSendsTheAdminTemplate(): Unit = {
    assertEquals("""{"status":200}""", rpc(MailRouting.MAIL_ADMIN_SEND, mail("admin@example.org", "Info", "Maintenance ce soir")))
    val body = GreenMailUtil.getBody(received("admin@example.org").head)
    assertTrue(body, body.contains("<p>Maintenance ce soir</p>"))
  }

  /**
   * Copies the compiled controller and its two templates into a temporary jar. It then loads the
   * controller from that jar alone, so templates read as resources can only come from the jar.
   */
  @Test def templatesAreReadFromAPackagedJar(): Unit = {
    val jar = File.createTempFile("mail-service", ".jar")
    val out = new JarOutputStream(new FileOutputStream(jar))
    for (name <- Seq("controllers/MailController.class", "contact-support.html", "contact-admin.html")) {
      out.putNextEntry(new JarEntry(name))
      out.write(getClass.getResourceAsStream("/" + name).readAllBytes())
    }
    out.close()
    // the controller and its templates come from the jar, the rest from the test's class path
    val loader = new URLClassLoader(Array(jar.toURI.toURL), getClass.getClassLoader) {
      override def loadClass(name: String, resolve: Boolean): Class[_] =
        // The controller alone is defined by this loader; delegating it to the parent would load
        // the class path's copy, which resolves resources elsewhere.
        if (name == "controllers.MailController") findClass(name) else super.loadClass(name, resolve)
      // Looks only in the jar, skipping the parent, so a template left out of the jar gives null.
      override def getResource(name: String): URL = findResource(name)
    }
    val controllerClass = loader.loadClass("controllers.MailController")
    // Both constructor arguments are null, so the template methods called below fail if they touch
    // them.
    val controller = controllerClass.getConstructors.head.newInstance(null, null)
    val support = controllerClass.getMethod("getMailContent", Seq.fill(5)(classOf[String]): _*)
      .invoke(controller, "Le graphique", "15/12/2026", "https://app.example.org/12", "Firefox", "1920x1080")
    assertTrue(support.toString.contains("Le graphique"))
    val admin = controllerClass.getMethod("getMailContentAdmin", classOf[String]).invoke(controller, "Maintenance")
    assertTrue(admin.toString.contains("<p>Maintenance</p>"))
  }

  @Test def pingAnswersStatus200(): Unit =
    assertEquals("""{"status":200}""", rpc(MailRouting.MAIL_PING, Json.obj()))

  /**
   * A request without from must get a 400 reply over RPC and send nothing over topic. An unhandled
   * routing key is published too. The last valid mail shows the consumer still runs. Checking the
   * other mailbox with count 0 then returns at once.
   */
  @Test def badRequestsSendNoMailAndTheServiceGoesOn(): Unit = {
    val incomplete = mail("nobody@example.org", "Incomplet", "x") - "from"
    assertEquals("""{"error":400}""", rpc(MailRouting.MAIL_SUPPORT_SEND, incomplete))
    assertEquals("""{"error":400}""", rpc(MailRouting.MAIL_ADMIN_SEND, incomplete))
    publish(MailRouting.MAIL_SEND, incomplete)
    publish("mail.other", mail("nobody@example.org", "Autre clef", "x"))
    publish(MailRouting.MAIL_SEND, mail("after@example.org", "Suite", "toujours servi"))
    assertEquals("Suite", received("after@example.org").head.getSubject)
    assertTrue(received("nobody@example.org", 0).isEmpty)
  }

  /**
   * With a login and an IMAPS server set, a copy is expected in the user's Sent folder as well as
   * the delivery.
   */
  @Test def loginSendsWithAuthenticationAndCopiesToSent(): Unit = {
    val user = greenMail.setUser("svc@example.org", "svc", "secret")
    val sent = greenMail.getManagers.getImapHostManager.createMailbox(user, "Sent")
    val imaps = greenMail.getImaps.getServerSetup
    setting("LOGIN", "svc")
    setting("PASSWORD", "secret")
    setting("HOST_IMAP", imaps.getBindAddress)
    setting("PORT_IMAP", imaps.getPort.toString)
    try {
      publish(MailRouting.MAIL_SEND, mail("login@example.org", "Avec login", "Bonjour"))
      assertEquals("Avec login", received("login@example.org").head.getSubject)
      // Gives no error on timeout; get(0) fails if the copy never came.
      awaitUntil(sent.getMessageCount > 0)
      assertEquals("Avec login", sent.getMessages.get(0).getMimeMessage.getSubject)
    } finally Seq("LOGIN", "PASSWORD", "HOST_IMAP", "PORT_IMAP").foreach(remove(_))
  }

  /**
   * A HOST row under another module names an unreachable host, so delivery shows that only MAIL
   * rows are read.
   */
  @Test def settingOfAnotherModuleIsNotRead(): Unit = {
    setting("HOST", "unreachable.invalid", "OTHER")
    try {
      publish(MailRouting.MAIL_SEND, mail("module@example.org", "Module", "MAIL seul"))
      assertEquals("Module", received("module@example.org").head.getSubject)
    } finally remove("HOST", "OTHER")
  }
}

object MailServiceTest {
  var greenMail: GreenMail = _
  var app: Application = _
  var channel: Channel = _

  @BeforeClass def start(): Unit = {
    // GreenMail's certificate is self-signed and names no host: trusted in this test JVM only, and
    // the default session, which the Sent copy uses, made here first without the host name check
    Security.setProperty("ssl.SocketFactory.provider", classOf[DummySSLSocketFactory].getName)
    val properties = new Properties()
    properties.setProperty("mail.imaps.ssl.checkserveridentity", "false")
    // getDefaultInstance keeps the properties of its first call and ignores those of later ones.
    Session.getDefaultInstance(properties)
    greenMail = new GreenMail(ServerSetup.dynamicPort(Array(ServerSetupTest.SMTP, ServerSetupTest.IMAPS)))
    greenMail.start()
    // Must precede setting, which reaches the database through this application's injector.
    app = new GuiceApplicationBuilder().build()
    val smtp = greenMail.getSmtp.getServerSetup
    setting("HOST", smtp.getBindAddress)
    setting("PORT", smtp.getPort.toString)
    setting("SENDER", "noreply@example.org")
    channel = new ConnectionFactory().newConnection().createChannel()
  }

  @AfterClass def stop(): Unit = {
    Seq("HOST", "PORT", "SENDER").foreach(remove(_))
    Await.result(app.stop(), 30.seconds)
    greenMail.stop()
  }

  /**
   * Deleting first keeps one row per identifiant and module, whatever the table's constraints.
   */
  def setting(identifiant: String, valeur: String, module: String = "MAIL"): Unit = {
    remove(identifiant, module)
    app.injector.instanceOf[Database].withConnection { implicit c =>
      SQL"insert into parametres (identifiant, valeur, module) values ($identifiant, $valeur, $module)".executeUpdate()
    }
  }

  def remove(identifiant: String, module: String = "MAIL"): Unit =
    app.injector.instanceOf[Database].withConnection { implicit c =>
      SQL"delete from parametres where identifiant = $identifiant and module = $module".executeUpdate()
    }

  def mail(to: String, subject: String, message: String): JsObject =
    Json.obj("message" -> message, "subject" -> subject, "from" -> "app@example.org", "to" -> to)

  def publish(routingKey: String, message: JsObject): Unit =
    channel.basicPublish("amq.topic", routingKey, null, message.toString.getBytes("UTF-8"))

  /**
   * Publishes a request on exchange "mail" and gives the reply that carries its correlation id.
   */
  def rpc(routingKey: String, message: JsObject): String = {
    // A new server-named, exclusive, auto-delete queue per call, so a reply to an earlier call is
    // never read here.
    val replyQueue = channel.queueDeclare().getQueue
    val replies = new ArrayBlockingQueue[String](1)
    val callback: DeliverCallback = (_, delivery) =>
      // The routing key doubles as correlation id. A reply with another id is dropped, and once
      // the one-slot queue is full, offer refuses further ones.
      if (delivery.getProperties.getCorrelationId == routingKey) replies.offer(new String(delivery.getBody, "UTF-8"))
    channel.basicConsume(replyQueue, true, callback, (_: String) => ())
    val properties = new AMQP.BasicProperties.Builder().replyTo(replyQueue).correlationId(routingKey).build()
    channel.basicPublish(MailRouting.MAIL_EXCHANGE, routingKey, properties, message.toString.getBytes("UTF-8"))
    // Gives null after 20 seconds without a reply, so the caller's assertion fails instead of
    // hanging.
    replies.poll(20, TimeUnit.SECONDS)
  }

  /**
   * Polls every 100 ms for up to 20 seconds and returns either way, leaving timeouts to the
   * caller's assertions.
   */
  def awaitUntil(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + 20000
    while (!condition && System.currentTimeMillis < deadline) Thread.sleep(100)
  }

  /**
   * The mails in the recipient's mailbox, once there are at least count of them.
   */
  def received(to: String, count: Int = 1): Seq[MimeMessage] = {
    // A def, so each call queries GreenMail again. Mail is never removed, so mail left by earlier
    // tests to the same address also counts.
    def mails = greenMail.findReceivedMessages(_.getEmail == to, _ => true).iterator.asScala.toSeq
    awaitUntil(mails.size >= count)
    mails
  }
}
