package utils

import java.io.File

import jakarta.mail.internet.{MimeBodyPart, MimeMultipart}

/**
 * What an Envelope carries: a plain Text body, or a Multipart of MIME parts.
 */
sealed trait Content

case class Text(body: String) extends Content

case class Multipart(bodyParts: Seq[MimeBodyPart] = Seq.empty) extends Content {
  def add(part: MimeBodyPart): Multipart = copy(bodyParts = bodyParts :+ part)

  def html(html: String): Multipart = {
    val part = new MimeBodyPart
    part.setText(html, "UTF-8", "html")
    add(part)
  }

  /**
   * The file becomes an attachment named after the file.
   */
  def attach(file: File): Multipart = {
    val part = new MimeBodyPart
    part.attachFile(file)
    add(part)
  }

  def parts: MimeMultipart = new MimeMultipart(bodyParts: _*)
}
