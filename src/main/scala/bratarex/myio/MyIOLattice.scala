/*
 * Gives the myIo domain six element kinds, five carrying the type lists from their annotation
 * arguments, with an order where myNoIo is below every kind, every kind is below myIo and
 * mySmallest is below mySub. Input and output are incomparable with each other and with mySub.
 */
package bratarex.myio

import bratarex._

trait MyIOLattice extends EffectLattice {
  import global._

  sealed abstract class MyIOType
  case class MyIOMyNoIo() extends MyIOType
  case class MyIOMyIo(tps: List[Type]) extends MyIOType
  case class MyIOMySub(tps: (List[Type], List[Type], List[Type])) extends MyIOType
  case class MyIOMySmallest(tps: (List[Type], List[Type])) extends MyIOType
  case class MyIOInput(tps: List[Type]) extends MyIOType
  case class MyIOOutput(tps: List[Type]) extends MyIOType

  case class MyIOEffect(tps: List[MyIOType], unknown: Boolean = false) extends EffectLike

  type Elem = MyIOType
  type Effect = MyIOEffect

  def effect(tps: List[MyIOType], unknown: Boolean) = MyIOEffect(tps, unknown)

  /**
   * Kinds only; lte still requires every type of x to fit under a type of y.
   */
  def kindBelow(x: MyIOType, y: MyIOType) = (x, y) match {
    case (MyIOMyNoIo(), _) | (_, MyIOMyIo(_)) | (MyIOMySmallest(_), MyIOMySub(_)) => true
    case _ => false
  }

  /**
   * mySub and mySmallest flatten all their lists, so mySub[String, Int, Nothing] fits under
   * myIo[String] only if Int is below String, which fails.
   */
  def typesOf(x: MyIOType): List[Type] = x match {
    case MyIOMyNoIo() => Nil
    case MyIOMyIo(tps) => tps
    case MyIOMySub((a, b, c)) => a ++ b ++ c
    case MyIOMySmallest((a, b)) => a ++ b
    case MyIOInput(tps) => tps
    case MyIOOutput(tps) => tps
  }

  /**
   * Each annotation class is looked up on first use.
   */
  lazy val myNoIoClass = rootMirror.getRequiredClass("scala.annotation.effects.myNoIo")
  lazy val myIoClass = rootMirror.getRequiredClass("scala.annotation.effects.myIo")
  lazy val mySubClass = rootMirror.getRequiredClass("scala.annotation.effects.mySub")
  lazy val mySmallestClass = rootMirror.getRequiredClass("scala.annotation.effects.mySmallest")
  lazy val inputClass = rootMirror.getRequiredClass("scala.annotation.effects.input")
  lazy val outputClass = rootMirror.getRequiredClass("scala.annotation.effects.output")
}
