/*
 * Registers MailService and PingController as eager singletons, built at injector start-up rather
 * than on first use.
 */
import com.google.inject.AbstractModule
import controllers.MailService
import ping.PingController

class Module extends AbstractModule {
  override def configure() = {
    bind(classOf[MailService])
      .asEagerSingleton()
    bind(classOf[PingController])
      .asEagerSingleton
  }
}
