/*
 * Looks up one value in the parametres table, limited to the MAIL module, either inside a
 * connection it borrows itself or on the caller's connection.
 */
package dao

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import play.api.db.Database

class AnormSieauParametersDao @Inject()(implicit database: Database) extends SieauParametersDao {

  def get(parameter: String): Option[String] = database.withConnection { implicit c =>
    getWC(parameter)
  }

  override def getWC(parameter: String)(implicit c: Connection): Option[String] = {
    // singleOpt gives None when no row matches, and fails if several rows share this identifier.
    SQL"select valeur from parametres where identifiant=$parameter and module='MAIL'".as(scalar[String].singleOpt)
  }
}
