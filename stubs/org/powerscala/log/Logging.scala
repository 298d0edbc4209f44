// Stand-in for PowerScala's Logging: hands on to java.util.logging.
package org.powerscala.log

import java.util.logging.Logger

trait Logging {
  private lazy val logger = Logger.getLogger(getClass.getName)

  def debug(message: String) = logger.fine(message)
  def info(message: String) = logger.info(message)
  def warn(message: String) = logger.warning(message)
  def error(message: String) = logger.severe(message)
}
