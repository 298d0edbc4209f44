/*
 * Defines a fixed set of HTTP request methods, each entry holding its lowercase name as its string
 * value.
 */
package com.pribeto.webcommunicator

import org.powerscala.{EnumEntry, Enumerated}

/**
 * Sealed, so no subclass of Method can be declared outside this file.
 */
sealed class Method(val value: String) extends EnumEntry[Method]

object Method extends Enumerated[Method] {
  val Get = new Method("get")
  val Put = new Method("put")
  val Trace = new Method("trace")
  val Connect = new Method("connect")
  val Head = new Method("head")
  val Delete = new Method("delete")
  val Patch = new Method("patch")
  val Post = new Method("post")
  val Options = new Method("options")
}
