/*
 * Annotations users write on result types to declare myIo effects. The two-parameter traits serve
 * as type constructors written infix inside an annotation argument, as in myIo[String $myIo Int].
 */
package scala.annotation.effects

import scala.annotation.StaticAnnotation

class myNoIo extends StaticAnnotation
class myIo[T] extends StaticAnnotation
class mySub[A, B, C] extends StaticAnnotation
class mySmallest[A, B] extends StaticAnnotation
class input[T] extends StaticAnnotation
class output[T] extends StaticAnnotation

trait $myIo[A, B]
trait $mySub1[A, B]
trait $mySub2[A, B]
trait $mySub3[A, B]
trait $mySmallest1[A, B]
trait $mySmallest2[A, B]
trait $input[A, B]
trait $output[A, B]
