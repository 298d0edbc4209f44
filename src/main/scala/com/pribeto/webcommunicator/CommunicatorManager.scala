package com.pribeto.webcommunicator

import java.util.UUID

/**
 * CommunicatorManager handles sets of Communicators and manages their lifecycle.
 */
trait CommunicatorManager[C <: Communicator] {
  private var map = Map.empty[UUID, C]

  /**
   * Creates a new Communicator and adds it to the manager.
   *
   * @return C
   */
  final def create(id: UUID) = {
    val instance = instantiate(id)
    synchronized {
      // Keyed by the instance's own id rather than the id argument, so lookups match whatever
      // instantiate assigned.
      map += instance.id -> instance
    }
    instance
  }

  /**
   * Retrieves a Communicator by id if it exists
   *
   * @param id the id of the Communicator
   * @return Option[C]
   */
  final def apply(id: UUID) = map.get(id)

  /**
   * Removes a Communicator by id while disposing it
   *
   * @param id the id to remove
   * @return true if the Communicator was found and removed
   */
  final def remove(id: UUID) = apply(id) match {
    case Some(c) => synchronized {
      map -= id
      c.dispose()
      true
    }
    case None => false
  }

  /**
   * Updates all Communicators managed to perform expiration logic.
   */
  def update() = updateCommunicators()

  /**
   * Used to instantiate a new Communicator. Implemented by extending classes.
   *
   * @param id the id to be used for the Communicator
   * @return C
   */
  protected def instantiate(id: UUID): C

  @scala.annotation.tailrec
  final def updateCommunicators(values: Iterable[C] = values): Unit = if (values.nonEmpty) {
    val c = values.head
    c.update()
    // Expired communicators are removed, which also disposes them.
    if (c.lastUpdated > c.timeout) {
      remove(c.id)
    }
    updateCommunicators(values.tail)
  }

  /**
   * The current Communicators being managed
   *
   * @return Iterable[C]
   */
  def values: Iterable[C] = map.values
}
