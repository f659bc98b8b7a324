// Stand-in for the in-house RabbitMQ client library fr.aquasys.rabbitmq, which no registry serves:
// only what this project calls, handed on to Play's logger.
package fr.aquasys.rabbitmq.util

import play.api.Logger

class LogUtil {
  private val logger = Logger("mail")

  def info(message: String): Unit = logger.info(message)

  def error(message: String): Unit = logger.error(message)
}
