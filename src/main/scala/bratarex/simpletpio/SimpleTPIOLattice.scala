/*
 * Gives the simpleTP domain four element kinds where input and subinput carry types, ordered with
 * simpleTPNoIO below all and subinput below input. lte also requires each carried type to be a
 * subtype of one in the covering element, so subinput[String] fits under input[Any] but not under
 * input[Int].
 */
package bratarex.simpletpio

import bratarex._

trait SimpleTPIOLattice extends EffectLattice {
  import global._

  sealed abstract class SimpleTPIOType
  case class SimpleTPIOSimpleTPNoIO() extends SimpleTPIOType
  case class SimpleTPIOSimpleTPOutput() extends SimpleTPIOType
  case class SimpleTPIOSimpleTPInput(tps: List[Type]) extends SimpleTPIOType
  case class SimpleTPIOSimpleTPSubinput(tps: List[Type]) extends SimpleTPIOType

  case class SimpleTPIOEffect(tps: List[SimpleTPIOType], unknown: Boolean = false) extends EffectLike

  type Elem = SimpleTPIOType
  type Effect = SimpleTPIOEffect

  def effect(tps: List[SimpleTPIOType], unknown: Boolean) = SimpleTPIOEffect(tps, unknown)

  def kindBelow(x: SimpleTPIOType, y: SimpleTPIOType) = (x, y) match {
    case (SimpleTPIOSimpleTPNoIO(), _) | (SimpleTPIOSimpleTPSubinput(_), SimpleTPIOSimpleTPInput(_)) => true
    case _ => false
  }

  /**
   * NoIO and output carry no types and so pass the subtyping check trivially.
   */
  def typesOf(x: SimpleTPIOType): List[Type] = x match {
    case SimpleTPIOSimpleTPInput(tps) => tps
    case SimpleTPIOSimpleTPSubinput(tps) => tps
    case _ => Nil
  }

  lazy val simpleTPNoIOClass = rootMirror.getRequiredClass("scala.annotation.effects.simpleTPNoIO")
  lazy val simpleTPOutputClass = rootMirror.getRequiredClass("scala.annotation.effects.simpleTPOutput")
  lazy val simpleTPInputClass = rootMirror.getRequiredClass("scala.annotation.effects.simpleTPInput")
  lazy val simpleTPSubinputClass = rootMirror.getRequiredClass("scala.annotation.effects.simpleTPSubinput")
}
