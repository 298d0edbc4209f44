// Stand-in for PowerScala's JSON support: hands on to json4s.
package org.powerscala

import org.json4s.{DefaultFormats, Formats}
import org.json4s.jackson.Serialization

package object json {
  private implicit val formats: Formats = DefaultFormats

  def parse[T: Manifest](json: String): T = Serialization.read[T](json)

  def generate(value: AnyRef): String = Serialization.write(value)
}
