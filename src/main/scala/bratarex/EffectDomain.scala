/*
 * Runs as a compiler phase after typer and infers an effect for every method defined in the run,
 * as elements of a lattice the subclass supplies, then checks it against the method's declared
 * annotations. run collects each DefDef into methods with a bottom effect, then re-infers every
 * body with infer until no method's effect changes. infer walks a body, joins the latent effects
 * of the methods it calls and lets the subclass hooks adjust each one. check then reports a method
 * whose effect exceeds its annotations, or writes the effect into an unannotated method's result
 * type. The effects, methods and inferred maps are shared by these steps and cleared at the start
 * of each run.
 */
package bratarex

import scala.collection.mutable
import scala.tools.nsc.Phase
import scala.tools.nsc.plugins.PluginComponent

/**
 * A subclass supplies the lattice, the annotation classes of its domain and the translation
 * between annotations and effects; the three hooks below default to doing nothing.
 */
abstract class EffectDomain extends PluginComponent {
  import global._

  val lattice: EffectLattice { val global: EffectDomain.this.global.type }

  def annotationClasses: List[Symbol]

  def parseAnnotationInfos(annots: List[AnnotationInfo], default: => lattice.Effect): lattice.Effect

  def toAnnotation(eff: lattice.Effect): List[AnnotationInfo]

  /**
   * infer calls this with a call tree and its type, and inferMethod calls it with a definition and
   * its declared result type; the default keeps the effect as given.
   */
  def updateEffect(tree: Tree, eff: lattice.Effect, rtpe: Type): lattice.Effect = eff

  /**
   * Called after a tree's effect is stored and before it is read back, so an override can rewrite
   * stored effects with adjustChildren.
   */
  def adjust(tree: Tree): Tree = tree

  /**
   * When this is Some, infer uses it in place of the callee's latent effect.
   */
  def neededEffect(tree: Tree): Option[lattice.Effect] = None

  val runsAfter = List("typer")
  override val runsBefore = List("patmat")

  lazy val unknownClass = rootMirror.getRequiredClass("scala.annotation.effects.unknown")

  /**
   * methods is a LinkedHashMap, so the fixpoint visits methods, and check reports them, in the
   * order run found them; inferred holds each method's latest approximation.
   */
  private val effects = mutable.HashMap[Tree, lattice.Effect]()
  private val methods = mutable.LinkedHashMap[Symbol, DefDef]()
  private val inferred = mutable.HashMap[Symbol, lattice.Effect]()

  /**
   * A tree infer has not visited counts as bottom.
   */
  def getEffect(tree: Tree): lattice.Effect = effects.getOrElse(tree, lattice.bottom)

  /**
   * foreach visits the tree itself as well as every subtree, so all of them get eff.
   */
  def adjustChildren(tree: Tree, eff: lattice.Effect): Unit = tree.foreach(t => effects(t) = eff)

  def removeAllEffectAnnotations(tp: Type): Type =
    tp.filterAnnotations(a => !(unknownClass :: annotationClasses contains a.atp.typeSymbol))

  /** The method of the call being inferred and the object it is selected from. */
  private var selected: Option[(Symbol, Symbol)] = None

  /** The full name of sym, taken through the object that the current call selects it from, so that an
   *  inherited member such as scala.Predef.readLine is named as it is called.
   */
  def buildPath(sym: Symbol): String =
    // With selected = (readLine, the Predef module class) this gives "scala.Predef.readLine";
    // otherwise the symbol's own full name.
    if (sym == null || sym == NoSymbol) ""
    else selected.collect { case (`sym`, module) => module.fullName + "." + sym.name } getOrElse sym.fullName

  /**
   * A bare Ident or Select counts as a call when it names a method, such as a parameterless def,
   * or an object that is not a package.
   */
  private def isCall(tree: Tree) = tree match {
    case _: Apply | _: TypeApply => true
    case _: Ident | _: Select => tree.symbol != null && (tree.symbol.isMethod || tree.symbol.isModule && !tree.symbol.isPackage)
    case _ => false
  }

  /**
   * Folds from bottom, so an empty list yields bottom.
   */
  private def joinAll(effs: List[lattice.Effect]) = (lattice.bottom /: effs)(lattice.join)

  private def hasOwnAnnotations(annots: List[AnnotationInfo]) = annots.exists(a => annotationClasses contains a.atp.typeSymbol)

  /**
   * annots is lazy so sym.info is only read once sym is known to be a non-null method.
   */
  private def latent(sym: Symbol): lattice.Effect = {
    lazy val annots = sym.info.finalResultType.annotations
    // A method of this run uses its annotations, falling back to its current approximation; a
    // symbol of this run without a collected DefDef is bottom; any other method uses its
    // annotations, falling back to an empty effect that is unknown when it has none of this
    // domain's annotations or has @unknown, as with System.nanoTime.
    if (sym == null || !sym.isMethod) lattice.bottom
    else if (methods contains sym) parseAnnotationInfos(annots, inferred(sym))
    else if (currentRun.compiles(sym)) lattice.bottom
    else parseAnnotationInfos(annots, lattice.effect(Nil,
      !hasOwnAnnotations(annots) || annots.exists(_.atp.typeSymbol == unknownClass)))
  }

  private def infer(tree: Tree): lattice.Effect = {
    val eff = tree match {
      // Nested definitions add nothing where they stand; their own bodies are inferred as separate
      // methods and count only once called.
      case _: DefDef | _: ClassDef | _: ModuleDef => lattice.bottom
      case _ if isCall(tree) =>
        // dissectApplied strips Apply and TypeApply down to the core, whose qualifier is inferred
        // before selected is set, since that inner infer sets and clears selected itself.
        val applied = treeInfo.dissectApplied(tree)
        val qualifier = applied.core match {
          case Select(qual, _) => infer(qual)
          case Ident(_) => lattice.bottom
          case core => infer(core)
        }
        // selected is set only around the hooks below and cleared before the arguments are
        // inferred, so buildPath never sees another call's object.
        selected = applied.core match {
          case Select(qual, _) if qual.tpe.typeSymbol.isModuleClass => Some((tree.symbol, qual.tpe.typeSymbol))
          case _ => None
        }
        val call = updateEffect(tree, neededEffect(tree) getOrElse latent(tree.symbol), tree.tpe)
        selected = None
        joinAll(qualifier :: call :: applied.argss.flatten.map(infer))
      case _ => joinAll(tree.children.map(infer))
    }
    // Store, let adjust rewrite, then read back, so an override's change is what the caller joins.
    effects(tree) = eff
    adjust(tree)
    getEffect(tree)
  }

  /**
   * The body's effect goes through updateEffect with the declared result type before it becomes
   * the method's effect.
   */
  private def inferMethod(dd: DefDef): lattice.Effect = {
    effects(dd) = updateEffect(dd, infer(dd.rhs), dd.tpt.tpe)
    adjust(dd)
    getEffect(dd)
  }

  /**
   * Descends through parameter and type-parameter lists so the annotations land on the final
   * result type, where latent and check read them.
   */
  private def annotateResult(tp: Type, annots: List[AnnotationInfo]): Type = tp match {
    case MethodType(params, res) => MethodType(params, annotateResult(res, annots))
    case PolyType(tparams, res) => PolyType(tparams, annotateResult(res, annots))
    case NullaryMethodType(res) => NullaryMethodType(annotateResult(res, annots))
    case _ => tp.withAnnotations(annots)
  }

  private def show(eff: lattice.Effect) = toAnnotation(eff).mkString("@", " @", "")

  /**
   * With declared annotations, they are parsed with the inferred effect as fallback and an error
   * is queued if the inferred effect is not below them; otherwise the inferred effect is written
   * into the signature, skipping empty effects and constructors, which is how later compilations
   * can read it back.
   */
  private def check(dd: DefDef, errors: mutable.Buffer[(Position, String)]): Unit = {
    val sym = dd.symbol
    val annots = sym.info.finalResultType.annotations
    val eff = inferred(sym)
    if (hasOwnAnnotations(annots)) {
      val declared = parseAnnotationInfos(annots, eff)
      if (!lattice.lte(eff, declared))
        errors += ((dd.pos, s"effect of ${sym.name} is larger than declared: inferred ${show(eff)}, declared ${show(declared)}"))
    } else {
      val written = toAnnotation(eff)
      if (written.nonEmpty && !sym.isConstructor) sym.modifyInfo(annotateResult(_, written))
    }
  }

  def newPhase(prev: Phase): Phase = new EffectPhase(prev)

  /**
   * All work happens in run; apply does nothing per unit.
   */
  class EffectPhase(prev: Phase) extends StdPhase(prev) {
    /** Errors wait for the last effect phase, since an error stops the phases after it. */
    val errors = mutable.ListBuffer[(scala.reflect.internal.util.Position, String)]()

    override def run(): Unit = {
      effects.clear(); methods.clear(); inferred.clear()
      // unit.body is traversed in full, so nested and local DefDefs are collected too.
      for (unit <- currentRun.units; tree <- unit.body) tree match {
        case dd: DefDef => methods(dd.symbol) = dd; inferred(dd.symbol) = lattice.bottom
        case _ =>
      }
      // Iterates to a fixpoint; sets are compared, so order and duplicates in tps never count as
      // change. With ping calling pong and pong calling fakePrint, pass one gives pong the output,
      // pass two passes it to ping, and pass three changes nothing.
      var changed = true
      while (changed) {
        changed = false
        for ((sym, dd) <- methods) {
          val eff = inferMethod(dd)
          if (eff.tps.toSet != inferred(sym).tps.toSet || eff.unknown != inferred(sym).unknown) {
            inferred(sym) = eff
            changed = true
          }
        }
      }
      methods.values.foreach(check(_, errors))
      // Looks for a later EffectPhase of any domain and passes the errors to it, so only the last
      // such phase reports.
      Iterator.iterate(next)(_.next).takeWhile(_.hasNext).collectFirst { case p: EffectDomain#EffectPhase => p } match {
        case Some(later) => later.errors ++= errors
        case None => errors.foreach { case (pos, msg) => reporter.error(pos, msg) }
      }
    }

    def apply(unit: CompilationUnit): Unit = ()
  }
}
