/*
 * Annotations declaring simpleTP effects; the two-parameter traits combine types inside an
 * argument, as in simpleTPInput[String $simpleTPInput Int].
 */
package scala.annotation.effects

import scala.annotation.StaticAnnotation

class simpleTPNoIO extends StaticAnnotation
class simpleTPOutput extends StaticAnnotation
class simpleTPInput[T] extends StaticAnnotation
class simpleTPSubinput[T] extends StaticAnnotation

trait $simpleTPInput[A, B]
trait $simpleTPSubinput[A, B]
