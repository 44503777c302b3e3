/*
 * Models an effect as a list of elements plus an unknown flag, with join as their distinct union;
 * lte asks whether each element of the first is covered by one of the second.
 */
package bratarex

import scala.tools.nsc.Global

trait EffectLattice {
  val global: Global
  import global._

  type Elem
  type Effect <: EffectLike

  trait EffectLike { this: Effect =>
    def tps: List[Elem]
    def unknown: Boolean
    def u(that: Effect): Effect = join(this, that)
  }

  def effect(tps: List[Elem], unknown: Boolean): Effect

  /** Whether the kind of x is strictly below the kind of y. */
  def kindBelow(x: Elem, y: Elem): Boolean

  def typesOf(x: Elem): List[Type]

  def bottom: Effect = effect(Nil, false)

  def join(a: Effect, b: Effect): Effect = effect((a.tps ++ b.tps).distinct, a.unknown || b.unknown)

  /**
   * x is covered by y when both are the same element class or x's kind is below y's, and each of
   * x's types is a subtype of some type of y; the unknown flag plays no part.
   */
  def lte(a: Effect, b: Effect): Boolean = a.tps.forall(x => b.tps.exists(y =>
    (x.getClass == y.getClass || kindBelow(x, y)) && typesOf(x).forall(t => typesOf(y).exists(t <:< _))))

  def nothingType: Type = definitions.NothingTpe
}
