/*
 * Declares an empty class with no superclass, fields or methods.
 */
package com.pribeto.webcommunicator.servlet

class LongPollServlet {

}
