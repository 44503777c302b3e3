/*
 * Gives the simpleSE domain four element kinds without types, so lte is decided by kind alone:
 * equal kinds, simpleSENoIO below everything, simpleSESubinput below simpleSEInput. Output and
 * input are incomparable, so an output inside a method declared as input fails.
 */
package bratarex.simpleseio

import bratarex._

trait SimpleSEIOLattice extends EffectLattice {
  import global._

  sealed abstract class SimpleSEIOType
  case class SimpleSEIOSimpleSENoIO() extends SimpleSEIOType
  case class SimpleSEIOSimpleSEOutput() extends SimpleSEIOType
  case class SimpleSEIOSimpleSEInput() extends SimpleSEIOType
  case class SimpleSEIOSimpleSESubinput() extends SimpleSEIOType

  case class SimpleSEIOEffect(tps: List[SimpleSEIOType], unknown: Boolean = false) extends EffectLike

  type Elem = SimpleSEIOType
  type Effect = SimpleSEIOEffect

  def effect(tps: List[SimpleSEIOType], unknown: Boolean) = SimpleSEIOEffect(tps, unknown)

  /**
   * Subinput under input passes, but input under subinput does not, since only this direction is
   * listed.
   */
  def kindBelow(x: SimpleSEIOType, y: SimpleSEIOType) = (x, y) match {
    case (SimpleSEIOSimpleSENoIO(), _) | (SimpleSEIOSimpleSESubinput(), SimpleSEIOSimpleSEInput()) => true
    case _ => false
  }

  /**
   * No types, so the subtyping part of lte always holds.
   */
  def typesOf(x: SimpleSEIOType): List[Type] = Nil

  lazy val simpleSENoIOClass = rootMirror.getRequiredClass("scala.annotation.effects.simpleSENoIO")
  lazy val simpleSEOutputClass = rootMirror.getRequiredClass("scala.annotation.effects.simpleSEOutput")
  lazy val simpleSEInputClass = rootMirror.getRequiredClass("scala.annotation.effects.simpleSEInput")
  lazy val simpleSESubinputClass = rootMirror.getRequiredClass("scala.annotation.effects.simpleSESubinput")
}
