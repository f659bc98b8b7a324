/*
 * Turns JSON mail requests into outgoing e-mails. Each public entry point validates the JSON
 * against an input type, reads SMTP settings from the parameter store through getDefaultValue,
 * builds a plain or HTML body, and hands it to Mail.send along with an IMAP host and port. Support
 * and admin messages are wrapped in HTML templates loaded from the classpath, whose brace
 * placeholders are filled by plain text replacement. send yields no status to its caller, while
 * sendMailSupport and sendMailAdmin answer with a small JSON string carrying either an error or a
 * status code. No state is kept between calls, and every setting is read again on each request.
 */
package controllers

import java.io.File
import java.util.concurrent.ThreadLocalRandom
import javax.inject.{Inject, Singleton}

import dao.SieauParametersDao
import domain.{MailInput, MailSupportInput}
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsError, JsValue, Json}
import utils.{Mail, Multipart}

import scala.io.Source
import scala.util.Properties

/**
 * One instance is created and shared, so the implicit logger and parameter DAO serve every request
 * it handles.
 */
@Singleton
class MailController @Inject() (implicit logUtil: LogUtil, sieauParametersDao: SieauParametersDao) extends Producer {
  /**
   * Static HTML page with brace placeholders such as {stationType}, {code}, {name} and
   * {thresholdValue} describing a station threshold breach; it is fixed when the instance is
   * built.
   */
  val contenu: String = """<!DOCTYPE html PUBLIC "-//W3C//Dtd XHTML 1.0 transitional//EN"
        "http://www.w3.org/tr/xhtml1/Dtd/xhtml1-transitional.dtd">
<html xmlns="http://www.w3.org/1999/xhtml">
<head>
    <meta http-equiv="content-type" content="text/html; charset=utf-8"/>
    <title>EXAMPLECO - Alerte</title>
    <meta name="viewport" content="width=device-width,initial-scale=1.0,maximum-scale=1">
    <meta name="author" content="EXAMPLECO">
    <meta name="owner" content="EXAMPLECO">
    <link href="http://www.vendor.example/css/images/logo.gif" rel="shortcut icon" type="image/x-icon"/>

</head>
<body style="background:#eeeeee;">
<table align="center"
       style="margin-top:0px; background:#eeeeee;	color: #484848;	font-family: arial,verdana,helvetica,sans-serif;font-size: 12px;line-height: 1.5em;">
    <tr>
        <td>
            <table id="page"
                   style="width: 100%;max-width:1400px;background: #ffffff;margin-top: 5px;box-shadow: 1px 1px 8px #AAAAAA;margin-left:auto;margin-right:auto;">
                <tr>
                    <td>
                        <table id="tableContent" style="width:100%;padding:0px;">
                            <tr>
                                <td style="height: 140px;background: url(https://www.vendor.example/wp-content/uploads/2018/01/Visuel-inscription-beta-test-sans-texte.png);background-repeat:no-repeat;background-size: 100%;">
                                    <h1 style="color: #ffffff;padding:10px;font-size: 36px;font-weight: bold;">SIEau</h1>
                                    <h2 style="color: #ffffff;padding:10px;font-size: 24px;font-weight: bold;">
                                        Syt&egrave;me d'information sur l'Eau
                                    </h2>
                                </td>
                            </tr>
                        </table>
                        <table style="width:100%">
                            <tr style="vertical-align:top;">
                                <td style="width:85%">
                                    <table id="tableContent" style="width:100%;padding:10px;">
                                        <tr>
                                            <td style="text-align:left;">
                                                <div style="background-color: red">
                                                    <h2 style="margin:30px; font-size: 12px; font-weight: bold; color:white">
                                                        D&eacute;passement de seuil {stationType} : {thresholdTitle}
                                                    </h2>
                                                </div>
                                                <p style="margin:0;">Station : [{code}] {name}</p>
                                                <p style="margin:0;">Valeur derni&egrave;re mesure {stationType} : {lastMeasure}</p>
                                                <p style="margin:0;">Valeur du seuil : {thresholdValue}</p>
                                                <p style="margin:0;">Date de la derni&egrave;re mesure : {dateLastMeasure}</p>
                                            </td>
                                        </tr>
                                        <tr>
                                            <td>
                                                <br/>
                                                <h2 style="color: #484848;font-size: 12px;text-align: left;font-style: italic;font-weight: normal;">
                                                    Cordialement,
                                                </h2>
                                                <h2 style="color: #484848;font-size: 12px;text-align: left;font-style: italic;font-weight: normal;">
                                                    L'&eacute;quipe EXAMPLECO
                                                </h2>
                                            </td>
                                        </tr>
                                        <tr style="width: 100%; text-align: center">
                                            <td>
                                                <a href="https://www.customer.example/">https://www.customer.example/</a>
                                            </td>
                                        </tr>
                                    </table>
                                </td>
                            </tr>
                        </table>
                    </td>
                </tr>
            </table>
        </td>
    </tr>
</table>
<table align="center" id="footer"
       style="color: #484848;font-size: 10px;text-align: center;font-style: italic;font-weight: normal;">
    <tr>
        <td>
           <a href="http://www.vendor.example" style="color: #484848;text-decoration:none;" target="_new">&copy;
                Exampleco</a>
            Si vous avez besoin d'aide, contactez notre &eacute;quipe: support@vendor.example<br>
        </td>
    </tr>
</table>
</td>
</tr>
</table>
</body>
</html>"""

  /**
   * Queries the parameter store on every call and returns sender, login, SMTP host, SMTP port and
   * password in that order, each an Option that may be empty; callers destructure the tuple by
   * position, so reordering it silently swaps settings.
   */
  def getDefaultValue(): (Option[String], Option[String], Option[String], Option[String], Option[String]) = {
    // When defined, this sender replaces the from address of HTML, support and admin requests.
    val defaultSender = sieauParametersDao.get("SENDER")
    val defaultLogin = sieauParametersDao.get("LOGIN")
    val defaultHost = sieauParametersDao.get("HOST")
    val defaultPort = sieauParametersDao.get("PORT")
    val defaultPassword = sieauParametersDao.get("PASSWORD")
    val defaultPortIMAP = sieauParametersDao.get("PORT_IMAP")
    val defaultHostIMAP = sieauParametersDao.get("HOST_IMAP")

    (defaultSender, defaultLogin, defaultHost, defaultPort, defaultPassword)
  }

  /**
   * Sends one mail described by a MailInput JSON value; invalid input is only logged, so nothing
   * is sent and the caller receives no error.
   */
  def send(message: JsValue) = {
    message.validate[MailInput].fold(
      error => {
        logUtil.error("Error to parse bookingId :\n" + JsError.toJson(error).toString)
      },
      mailInput => {
        val (defaultSender, defaultLogin, defaultHost, defaultPort, defaultPassword) = getDefaultValue

        // random delay of 100 to 900 ms before sending
        Thread.sleep(ThreadLocalRandom.current().nextLong(100, 901))

        // An absent isHtml counts as false and selects the plain-text branch.
        val isHtml = mailInput.isHtml.getOrElse(false)
        if (isHtml) {
          // The message text becomes the HTML part; when attach holds a path, the file at that
          // path is added to the same multipart before sending.
          val multipart = Multipart().html(mailInput.message)
          mailInput.attach match {
            case Some(path) =>
              // After the named arguments come login, host, port and password by position, then
              // the raw message and the IMAP host and port, which are read from the store again
              // here rather than taken from getDefaultValue.
              Mail.send(
                to = mailInput.to,
                from = if (defaultSender.isDefined) defaultSender.get else mailInput.from,
                subject = mailInput.subject,
                myContent = multipart.attach(new File(path)),
                defaultLogin, defaultHost, defaultPort, defaultPassword,
                mailInput.message, sieauParametersDao.get("HOST_IMAP"),
                sieauParametersDao.get("PORT_IMAP"))
            case None => Mail.send(
              to = mailInput.to,
              from = if (defaultSender.isDefined) defaultSender.get else mailInput.from,
              subject = mailInput.subject,
              myContent = multipart,
              defaultLogin, defaultHost, defaultPort, defaultPassword,
              mailInput.message, sieauParametersDao.get("HOST_IMAP"),
              sieauParametersDao.get("PORT_IMAP"))
          }
        } else {
          // The plain-text branch always uses mailInput.from, even when SENDER is configured, and
          // passes the message as plain content instead of a multipart.
          Mail.send(to = mailInput.to, from = mailInput.from,
            subject = mailInput.subject, content = mailInput.message,
            defaultLogin, defaultHost, defaultPort, defaultPassword,
            sieauParametersDao.get("HOST_IMAP"),
            sieauParametersDao.get("PORT_IMAP"))
        }

      })
  }

  /**
   * Returns {"error":400} as a string when validation fails and {"status":200} once Mail.send has
   * returned; an exception thrown by Mail.send propagates instead of producing either string.
   */
  def sendMailSupport(message: JsValue): String = {
    message.validate[MailSupportInput].fold(
      error => {
        logUtil.error("Error to parse bookingId :\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      mailInput => {
        val (defaultSender, defaultLogin, defaultHost, defaultPort, defaultPassword) = getDefaultValue
        // This local message shadows the JSON parameter; from here on it is the filled support
        // template, sent both as the HTML part and as the raw message argument.
        val message = getMailContent(mailInput.message, mailInput.date, mailInput.url, mailInput.navigator, mailInput.screen)
        val multipart = Multipart().html(message)
        // The subject gets a prefix from the MAIL_SUPPORT_OBJECT environment variable: with that
        // set to Help and a subject of Bug, the result is "[ Help ] Bug", and with it unset the
        // result is "[  ] Bug".
        Mail.send(
          to = mailInput.to,
          from = if (defaultSender.isDefined) defaultSender.get else mailInput.from,
          subject = "[ " + Properties.envOrElse("MAIL_SUPPORT_OBJECT", "") + " ] " + mailInput.subject,
          myContent = multipart, defaultLogin, defaultHost, defaultPort, defaultPassword, message,
          sieauParametersDao.get("HOST_IMAP"),
          sieauParametersDao.get("PORT_IMAP"))

        Json.obj("status" -> 200).toString
      })
  }

  /**
   * Follows the same flow as sendMailSupport, but takes a MailInput, fills the admin template with
   * the message only, and keeps the subject unchanged.
   */
  def sendMailAdmin(message: JsValue): String = {
    message.validate[MailInput].fold(
      error => {
        logUtil.error("Error to parse bookingId :\n" + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      mailInput => {
        // Shadows the JSON parameter with the filled admin template, which is used both as the
        // HTML part and as the raw message argument.
        val message = getMailContentAdmin(mailInput.message)
        val multipart = Multipart().html(message)
        val (defaultSender, defaultLogin, defaultHost, defaultPort, defaultPassword) = getDefaultValue
        Mail.send(
          to = mailInput.to,
          from = if (defaultSender.isDefined) defaultSender.get else mailInput.from,
          subject = mailInput.subject,
          myContent = multipart, defaultLogin, defaultHost, defaultPort, defaultPassword, message,
          sieauParametersDao.get("HOST_IMAP"),
          sieauParametersDao.get("PORT_IMAP"))

        Json.obj("status" -> 200).toString
      })
  }

  /**
   * Joins the template's lines with no separator, so line breaks are lost, then replaces every
   * literal occurrence of each placeholder in the order shown; a content value containing "{url}"
   * is therefore itself replaced by the url value in the next step. For example, "<p>{screen}</p>"
   * with screen "1920x1080" becomes "<p>1920x1080</p>".
   */
  def getMailContent(content: String, date: String, url: String, navigator: String, screen: String): String = {

    // The template is read from contact-support.html at the classpath root.
    val buffer = Source.fromURL(getClass.getResource("/contact-support.html"))
    val mailContent: String = buffer.getLines.mkString("")
      .replace("{content}", content)
      .replace("{date}", date)
      .replace("{url}", url)
      .replace("{navigator}", navigator)
      .replace("{screen}", screen)
    // Closed only after mkString has consumed every line, because getLines reads lazily from the
    // open source.
    buffer.close
    mailContent
  }

  def getMailContentAdmin(content: String): String = {

    // Loads contact-admin.html the same way as getMailContent, but fills only the {content}
    // placeholder.
    val buffer = Source.fromURL(getClass.getResource("/contact-admin.html"))
    val mailContent: String = buffer.getLines.mkString("")
      .replace("{content}", content)
    buffer.close
    mailContent
  }
}
