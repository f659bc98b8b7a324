package dao

import java.sql.Connection

import com.google.inject.ImplementedBy

/**
 * Guice binds this trait to the Anorm implementation unless another binding overrides it.
 */
@ImplementedBy(classOf[AnormSieauParametersDao])
trait SieauParametersDao {
  /**
    * Get the paramater's value
    *
    * @param parameter
    * @return The parameter's value
    */
  def get(parameter: String): Option[String]

  /**
    * Get the paramater's value
    *
    * @param parameter
    * @param c db connection
    * @return The parameter's value
    */
  def getWC(parameter: String)(implicit c: Connection): Option[String]
}
