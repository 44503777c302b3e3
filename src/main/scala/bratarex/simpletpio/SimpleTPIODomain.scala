/*
 * Implements a simple input/output effect domain: it turns effect annotations into lattice effects
 * and back, gives effects to calls and definitions whose full symbol path matches fixed patterns,
 * and forces effects onto certain view methods. parseAnnotationInfos and toAnnotation mirror each
 * other: toType nests a list of input or subinput types into the matching bar trait, and
 * exceptionsOf flattens it again. updateEffect, adjust and neededEffect are framework overrides
 * that are evaluated per tree.
 */
package bratarex.simpletpio

import bratarex._

abstract class SimpleTPIODomain extends EffectDomain {

  import global._

  /**
   * The early initializer sets global before the SimpleTPIOLattice body runs, so lattice members
   * that read global see this domain's compiler instance.
   */
  lazy val lattice: SimpleTPIOLattice { val global: SimpleTPIODomain.this.global.type } = new {
    val global: SimpleTPIODomain.this.global.type = SimpleTPIODomain.this.global
  } with SimpleTPIOLattice

  lazy val annotationClasses: List[Symbol] = List(lattice.simpleTPNoIOClass, lattice.simpleTPOutputClass,
    lattice.simpleTPInputClass, lattice.simpleTPSubinputClass)
  lazy val barSimpleTPInputTrait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$simpleTPInput"))
  lazy val barSimpleTPSubinputTrait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$simpleTPSubinput"))

  /**
   * Only annotations of the four lattice classes count; with none, the by-name default is
   * returned. Otherwise each one becomes a single-type effect joined onto bottom, and each join
   * takes the unknown flag from default.
   */
  def parseAnnotationInfos(annots: List[AnnotationInfo], default: => lattice.Effect): lattice.Effect = {
    // flattens nested type arguments into the list of their leaf types
    def exceptionsOf(tp: Type): List[Type] = tp match {
      // Any type with type arguments is replaced by its leaf arguments, so bar[A, bar[B, C]]
      // yields List(A, B, C).
      case TypeRef(pre, sym, args) if args.size > 0 =>
        args.flatMap(a => exceptionsOf(a))
      case _ => List(tp)
    }

    val anns = annots.filter(a => annotationClasses contains a.atp.typeSymbol)

    if (anns.isEmpty) default
    else (lattice.bottom /: anns) {
      case (eff, annot) =>
        val tpe = annot.atp.typeSymbol match {
          case sym if sym == lattice.simpleTPNoIOClass => lattice.SimpleTPIOSimpleTPNoIO()
          case sym if annot.atp.typeSymbol == lattice.simpleTPOutputClass => lattice.SimpleTPIOSimpleTPOutput()
          case sym if annot.atp.typeSymbol == lattice.simpleTPInputClass => annot.atp match {
            case TypeRef(pre, sym, List(arg)) => lattice.SimpleTPIOSimpleTPInput(exceptionsOf(arg))
          }
          // Because anns holds only the four classes, only the subinput class reaches this case;
          // an annotation type without exactly one type argument gives a MatchError here and in
          // the input case.
          case _ => annot.atp match {
            case TypeRef(pre, sym, List(arg)) => lattice.SimpleTPIOSimpleTPSubinput(exceptionsOf(arg))
          }
        }
        lattice.join(eff, lattice.SimpleTPIOEffect(List(tpe), default.unknown))
    }
  }

  def toAnnotation(eff: lattice.Effect): List[AnnotationInfo] = {
    def toAnnotationInfo(eff: lattice.SimpleTPIOType):AnnotationInfo = eff match {
      case lattice.SimpleTPIOSimpleTPNoIO() => AnnotationInfo(lattice.simpleTPNoIOClass.tpe, List(), List())
      case lattice.SimpleTPIOSimpleTPOutput() => AnnotationInfo(lattice.simpleTPOutputClass.tpe, List(), List())
      case lattice.SimpleTPIOSimpleTPSubinput(tps) => AnnotationInfo(typeRef(lattice.simpleTPSubinputClass.tpe.prefix, lattice.simpleTPSubinputClass, List(toType(tps,barSimpleTPSubinputTrait))), List(), List())
      case lattice.SimpleTPIOSimpleTPInput(tps) => AnnotationInfo(typeRef(lattice.simpleTPInputClass.tpe.prefix, lattice.simpleTPInputClass, List(toType(tps,barSimpleTPInputTrait))), List(), List())
    }

    // encodes a list of types as nested applications of the bar trait
    def toType(eff: List[Type], barTrait: Symbol): Type = eff match {
      case List() => lattice.nothingType
      case x :: List() => x
      case x :: xs => typeRef(barTrait.tpe.prefix, barTrait, List(x, toType(xs, barTrait)))
    }

    val l = eff.tps.map(toAnnotationInfo(_))
    // The unknown flag is written as an extra annotation of unknownClass after the per-type
    // annotations.
    if (eff.unknown) l ++ List(AnnotationInfo(unknownClass.tpe, List(), List()))
    else l
  }

  override def updateEffect(tree: Tree, eff: lattice.Effect, rtpe: Type): lattice.Effect = {
    // Effect annotations are stripped so that only the plain result type goes into the input
    // effects below.
    val resultType = removeAllEffectAnnotations(rtpe)

    // Four checks run in sequence, and each one that matches replaces the effect chosen so far, so
    // a later match wins.
    def obtain(operation: String, tree: Tree, fun: Tree, genericParams: List[Type], params: List[Type]): lattice.Effect = {

      // The pattern matches any path ending in scala.Predef.read followed by no further dots, such
      // as scala.Predef.readInt, and the effect is input of the result type's symbol type.
      val eff0 = if (operation == "call" && "scala\\.Predef\\.read[^.]*$".r.findAllIn(buildPath(fun.symbol)).hasNext)
        Some(resultType).map(r => lattice.SimpleTPIOEffect(List(lattice.SimpleTPIOSimpleTPInput(List(r.typeSymbol.tpe))))).getOrElse(eff)
      else eff

      val eff1 = if (operation == "call" && "fakePrint$".r.findAllIn(buildPath(fun.symbol)).hasNext)
        // If the first argument type is not a subtype of String, the filtered Option is empty and
        // eff0 is kept.
        params.lift(0).withFilter(_ <:< definitions.StringClass.tpe).map(p =>
          lattice.SimpleTPIOEffect(List(lattice.SimpleTPIOSimpleTPOutput()))).getOrElse(eff0)
      else eff0

      val eff2 = if (operation == "call" && "readM$".r.findAllIn(buildPath(fun.symbol)).hasNext)
        lattice.SimpleTPIOEffect(List(lattice.SimpleTPIOSimpleTPInput(List(definitions.IntClass.tpe))))
      else eff1

      val eff3 = if (operation == "def" && "scala\\.Predef\\.read[^.]*$".r.findAllIn(buildPath(fun.symbol)).hasNext)
        // Only a definition with at least one parameter gets the input effect; a parameterless one
        // keeps eff2.
        params.lift(0).flatMap(_ => Some(resultType).map(r =>
          lattice.SimpleTPIOEffect(List(lattice.SimpleTPIOSimpleTPInput(List(r.typeSymbol.tpe)))))).getOrElse(eff2)
      else eff2
      eff3
    }

    def obtainApply = {
      // Applied splits the tree into the called function, its type arguments and its argument
      // lists; all argument lists are flattened into one list.
      val treeInfo.Applied(fun, tparams, vparamss) = tree
      val targs = tparams.map(_.tpe)
      val argss = vparamss.flatten.map(_.tpe)
      obtain("call", tree, fun, targs, argss)
    }

    def obtainDef = {
      val targs = tree.symbol.typeParams.map(_.tpe)
      val DefDef(_, _, _, vparamss, _, _) = tree
      val argss = vparamss.flatten.map(_.symbol.tpe)
      obtain("def", tree, tree, targs, argss)
    }

    tree match {
      case Apply(_, _) | TypeApply(_, _) => obtainApply
      // A bare method reference, or a module reference that is not a package, is handled like an
      // application with no arguments.
      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isMethod => obtainApply
      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage => obtainApply
      case DefDef(_, _, _, _, _, _) => obtainDef
      case _ => eff
    }
  }

  override def adjust(tree: Tree): Tree = {
    // The result of super.adjust is discarded, and the same tree is returned at the end.
    super.adjust(tree)

    tree match {
      case DefDef(_, _, _, _, _, _) =>
        if ("views\\.html\\.dummy\\.apply$".r.findAllIn(buildPath(tree.symbol)).hasNext)
          adjustChildren(tree, lattice.SimpleTPIOEffect(List(lattice.SimpleTPIOSimpleTPNoIO())))

        // This check is a separate if, so it runs even after the first one has matched.
        if ("views\\.html\\.foo\\.apply$".r.findAllIn(buildPath(tree.symbol)).hasNext) {
          val genericParams = tree.symbol.typeParams.map(_.tpe)
          // The result is a no-IO effect if the method has at least one type parameter, and bottom
          // if it has none.
          val newEff = genericParams.lift(0).map(r =>
            lattice.SimpleTPIOEffect(List(lattice.SimpleTPIOSimpleTPNoIO()))).getOrElse(lattice.bottom)
          adjustChildren(tree, newEff)
        }
      case _ =>
    }
    tree
  }

  override def neededEffect(tree: Tree): Option[lattice.Effect] = {

    def obtainEffects = {
      val treeInfo.Applied(fun, targs, argss) = tree
      val effs = List()
      if (effs.length > 0) Some((lattice.bottom /: effs)((feff, eff) => lattice.join(feff, eff))) else None
    }

    tree match {
      case Apply(_, _) | TypeApply(_, _) => obtainEffects
      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isMethod => obtainEffects
      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage => obtainEffects
      case _ => None
    }
  }

}
