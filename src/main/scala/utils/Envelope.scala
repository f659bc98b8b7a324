/*
 * Describes one mail for Mailer.apply to send, as an immutable case class whose builder methods
 * each return a copy, so calls chain from Envelope.from. Fields with no builder here are set
 * through copy or the constructor.
 */
package utils

import java.nio.charset.Charset

import jakarta.mail.internet.InternetAddress

case class Envelope(from: InternetAddress,
                    subject: Option[(String, Option[Charset])] = None,
                    to: Seq[InternetAddress] = Seq.empty,
                    cc: Seq[InternetAddress] = Seq.empty,
                    bcc: Seq[InternetAddress] = Seq.empty,
                    replyTo: Option[InternetAddress] = None,
                    headers: Seq[(String, String)] = Seq.empty,
                    contents: Content = Text("")) {
  /**
   * Adds TO recipients to those already there.
   */
  def to(addresses: InternetAddress*): Envelope = copy(to = to ++ addresses)

  /**
   * Replaces any earlier subject, and leaves the charset empty, so Mailer calls setSubject without
   * one.
   */
  def subject(subject: String): Envelope = copy(subject = Some((subject, None)))

  def content(content: Content): Envelope = copy(contents = content)
}

object Envelope {
  def from(address: InternetAddress): Envelope = Envelope(address)
}
