// Stand-in for PowerScala's Listenable: only the members this project calls.
package org.powerscala.event

trait Listenable
