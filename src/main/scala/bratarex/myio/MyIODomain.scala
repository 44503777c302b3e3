/*
 * Reads and writes a set of IO effect annotations, and infers IO effects for an effect checker on
 * compiler trees. parseAnnotationInfos turns annotation type arguments, which are right-nested
 * marker traits, into flat type lists inside MyIOEffect values. toAnnotation rebuilds the same
 * nesting, so for well-formed input the two undo each other. updateEffect, adjust and neededEffect
 * pick effects by matching regular expressions against a symbol's full path, so renaming a package
 * or method changes which rule fires. Effects are built and combined through the lattice, which
 * shares this domain's global.
 */
package bratarex.myio

import bratarex._

abstract class MyIODomain extends EffectDomain {
  /**
   * Typed with this domain's global so that lattice types and the trees handled here share the
   * same path-dependent compiler universe.
   */
  lazy val lattice = new MyIOLattice { val global: MyIODomain.this.global.type = MyIODomain.this.global }
  import global._
  import definitions._
  import treeInfo.Applied
  import lattice._

  /**
   * unknownClass is not listed, so parsing drops the unknown marker written by toAnnotation; the
   * unknown flag comes from default instead.
   */
  lazy val annotationClasses: List[Symbol] = List(myNoIoClass, myIoClass, mySubClass, mySmallestClass, inputClass, outputClass)

  def parseAnnotationInfos(annots: List[AnnotationInfo], default: => Effect): Effect = {
    val anns = annots.filter(x => annotationClasses.contains(x.atp.typeSymbol))

    // Recursively replaces any applied type by its leaf arguments, e.g. T[A, T[B, C]] gives
    // List(A, B, C); the bar trait symbol is not checked, so List[Int] also yields Int.
    def exceptionsOf(tp: Type): List[Type] = tp match {
      case TypeRef(_, _, args) if args.size > 0 => args.flatMap(exceptionsOf)
      case tp => List(tp)
    }

    if(anns.isEmpty)
      default
    else
      // Starts from bottom and joins one single-member effect per annotation; default is by-name,
      // so it is evaluated once per annotation to read its unknown flag.
      anns.foldLeft(bottom)((eff, annot) => {
        val tpe =
          if(annot.atp.typeSymbol == myNoIoClass) MyIOMyNoIo()
          else if(annot.atp.typeSymbol == myIoClass) annot.atp match {
            case TypeRef(pre, sym, List(arg)) => MyIOMyIo(exceptionsOf(arg))
          }
          else if(annot.atp.typeSymbol == mySubClass) annot.atp match {
            case TypeRef(pre, sym, List(arg1, arg2, arg3)) => MyIOMySub((exceptionsOf(arg1), exceptionsOf(arg2), exceptionsOf(arg3)))
          }
          else if(annot.atp.typeSymbol == mySmallestClass) annot.atp match {
            case TypeRef(pre, sym, List(arg1, arg2)) => MyIOMySmallest((exceptionsOf(arg1), exceptionsOf(arg2)))
          }
          else if(annot.atp.typeSymbol == inputClass) annot.atp match {
            case TypeRef(pre, sym, List(arg)) => MyIOInput(exceptionsOf(arg))
          }
          else annot.atp match {
            case TypeRef(pre, sym, List(arg)) => MyIOOutput(exceptionsOf(arg))
          }

        join(eff, MyIOEffect(List(tpe), default.unknown))
      })
  }

  def toAnnotation(eff: Effect): List[AnnotationInfo] = {
    def toAnnotationInfo(eff: MyIOType): AnnotationInfo = {
      // Inverse of exceptionsOf: Nil gives Nothing, List(A) gives A, and List(A, B, C) gives
      // Bar[A, Bar[B, C]] using the given bar trait.
      def toType(eff: List[Type], barTrait: Symbol): Type = eff match {
        case Nil =>
          nothingType
        case List(x) =>
          x
        case x :: xs =>
          typeRef(barTrait.tpe.prefix, barTrait, List(x, toType(xs, barTrait)))
      }

      eff match {
        case MyIOMyNoIo() =>
          AnnotationInfo(myNoIoClass.tpe, Nil, Nil)
        case MyIOMySmallest(tps) =>
          AnnotationInfo(typeRef(mySmallestClass.tpe.prefix, mySmallestClass, List(toType(tps._1, barMySmallest1Trait), toType(tps._2, barMySmallest2Trait))), Nil, Nil)
        case MyIOMySub(tps) =>
          AnnotationInfo(typeRef(mySubClass.tpe.prefix, mySubClass, List(toType(tps._1, barMySub1Trait), toType(tps._2, barMySub2Trait), toType(tps._3, barMySub3Trait))), Nil, Nil)
        case MyIOMyIo(tps) =>
          AnnotationInfo(typeRef(myIoClass.tpe.prefix, myIoClass, List(toType(tps, barMyIoTrait))), Nil, Nil)
        case MyIOInput(tps) =>
          AnnotationInfo(typeRef(inputClass.tpe.prefix, inputClass, List(toType(tps, barInputTrait))), Nil, Nil)
        case MyIOOutput(tps) =>
          AnnotationInfo(typeRef(outputClass.tpe.prefix, outputClass, List(toType(tps, barOutputTrait))), Nil, Nil)
      }
    }
    // Each component becomes its own annotation, and a set unknown flag adds one trailing
    // unknownClass annotation.
    val l = eff.tps.map(toAnnotationInfo(_))
    if(eff.unknown)
      l ++ List(AnnotationInfo(unknownClass.tpe, Nil, Nil))
    else
      l
  }

  /** 式の評価による副作用の推論 */
  override def updateEffect(tree: Tree, eff: Effect, rtpe: Type): Effect = {
    // 戻り値の型に含まれるエフェクト情報は不要なので削除しておく
    val resultType = removeAllEffectAnnotations(rtpe)
    // each rule below takes precedence over the ones before it
    def obtain(operation: String, fun: Tree, genericParams: List[Type], params: List[Type]): Effect = {
      // findAllIn(...).hasNext matches anywhere in the path and only $ anchors the end, so any
      // path ending in Predef.read-something matches; Some(resultType) is always defined, so the
      // result type becomes the input.
      val eff0 = if(operation == "call" && """scala\.Predef\.read[^.]*$""".r.findAllIn(buildPath(fun.symbol)).hasNext)
        (for {
          r <- Some(resultType)
        } yield MyIOEffect(List(MyIOInput(List(r.typeSymbol.tpe))))).getOrElse(eff)
      else eff
      // Only when the first argument is a subtype of String; otherwise eff0 is kept.
      val eff1 = if(operation == "call" && """println$""".r.findAllIn(buildPath(fun.symbol)).hasNext)
        (for {
          p1 <- params.lift(0)
          if p1 <:< StringClass.tpe
        } yield MyIOEffect(List(MyIOOutput(List(p1.typeSymbol.tpe))))).getOrElse(eff0)
      else eff0
      val eff2 = if(operation == "call" && """readM$""".r.findAllIn(buildPath(fun.symbol)).hasNext)
        MyIOEffect(List(MyIOInput(List(IntClass.tpe))))
      else eff1
      val eff3 = if(operation == "def" && """scala\.Predef\.read[^.]*$""".r.findAllIn(buildPath(fun.symbol)).hasNext)
        (for {
          p1 <- params.lift(0)
          r <- Some(resultType)
        } yield MyIOEffect(List(MyIOInput(List(r.typeSymbol.tpe))))).getOrElse(eff2)
      else eff2
      // Needs both a first argument and a first type argument; this is the one rule that adds to
      // the earlier effect with u instead of replacing it.
      val eff4 = if(operation == "call" && """models\..*\.insert$""".r.findAllIn(buildPath(fun.symbol)).hasNext)
        (for {
          p1 <- params.lift(0)
          g1 <- genericParams.lift(0)
        } yield eff3 u MyIOEffect(List(MyIOInput(List(p1.typeSymbol.tpe)), MyIOOutput(List(g1.typeSymbol.tpe))))).getOrElse(eff3)
      else eff3
      // A models insert path also matches this pattern, so for any models call this replaces eff4
      // with MyNoIo.
      val eff5 = if(operation == "call" && """models\..*\.[^.]*$""".r.findAllIn(buildPath(fun.symbol)).hasNext)
        MyIOEffect(List(MyIOMyNoIo()))
      else eff4
      val eff6 = if(operation == "def" && """.*\.Action$""".r.findAllIn(buildPath(fun.symbol)).hasNext)
        MyIOEffect(List(MyIOMyNoIo()))
      else eff5
      eff6
    }
    def obtainApply(tree: Tree): Effect = {
      // Applied strips type and value applications; for a bare Ident or Select both lists are
      // empty, so rules that need params fall back.
      val Applied(fun, tparams, vparamss) = tree
      val targs = tparams.map(_.tpe)
      val argss = vparamss.flatten.map(_.tpe)
      obtain("call", fun, targs, argss)
    }
    def obtainDef(tree: Tree): Effect = {
      val targs = tree.symbol.typeParams.map(_.tpe)
      // The DefDef itself is passed as fun, so the path comes from the defined method's symbol.
      val DefDef(_, _, _, vparamss, _, _) = tree
      val argss = vparamss.flatten.map(_.symbol.tpe)
      obtain("def", tree, targs, argss)
    }

    tree match {
      // Method references and non-package module references go through the same call rules as real
      // applications; the null checks stop symbol access on unattributed trees.
      case _: Apply | _: TypeApply =>
        obtainApply(tree)
      case _: Ident | _: Select if tree.symbol != null && tree.symbol.isMethod =>
        obtainApply(tree)
      case _: Ident | _: Select if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage =>
        obtainApply(tree)
      case _: DefDef =>
        obtainDef(tree)
      case _ =>
        eff
    }
  }

  override def adjust(tree: Tree): Tree = {
    // getEffect is read after super.adjust, so xi reflects whatever the superclass adjustment
    // left.
    super.adjust(tree)

    val xi = getEffect(tree)
    tree match {
      case tree @ DefDef(mods, name, tparams, vparamss, tpt, rhs) =>
        if("""views\.html\.dummy\.apply$""".r.findAllIn(buildPath(tree.symbol)).hasNext)
          adjustChildren(tree, MyIOEffect(List(MyIOMyNoIo())))
        // These checks are independent ifs, so one path can match several and call adjustChildren
        // more than once, in this order.
        if("""views\.html\.foo\.apply$""".r.findAllIn(buildPath(tree.symbol)).hasNext) {
          val genericParams = tree.symbol.typeParams.map(_.tpe)

          val newEff = {
            // MyNoIo only if the method has at least one type parameter; otherwise bottom.
            genericParams.lift(0).map(_ => MyIOEffect(List(MyIOMyNoIo()))).getOrElse(bottom)
          }
          adjustChildren(tree, newEff)
        }
        // モデルの透過性仮定
        if("""models\..*\.[^.]*$""".r.findAllIn(buildPath(tree.symbol)).hasNext)
          adjustChildren(tree, xi u MyIOEffect(List(MyIOOutput(List(AnyClass.tpe)), MyIOInput(List(AnyClass.tpe)))))

        if(""".*\.EffectController\.[^.]*$""".r.findAllIn(buildPath(tree.symbol)).hasNext) {
          adjustChildren(tree, MyIOEffect(List(MyIOMyNoIo())))
        }

      case _ =>
    }
    tree
  }

  override def neededEffect(tree: Tree): Option[Effect] = {
    def obtain(tree: Tree): Option[Effect] = {
      val Applied(fun, _, argss) = tree
      // Slick backend calls need Output(Any) plus Input(Any); an insert under scala.slick.backend
      // matches both this and effs2, and both are joined.
      val effs1 = if("""scala\.slick\.backend\..*\.[^.]*$""".r.findAllIn(buildPath(fun.symbol)).hasNext)
        List(MyIOEffect(List(MyIOOutput(List(AnyClass.tpe)), MyIOInput(List(AnyClass.tpe)))))
      else Nil
      val effs2 = if("""scala\.slick\..*\.insert$""".r.findAllIn(buildPath(fun.symbol)).hasNext) {
        val params = argss.flatten.map(_.tpe)
        params.lift(0).map(p1 => {
          List(MyIOEffect(List(MyIOInput(List(p1.typeSymbol.tpe)))))
        }).getOrElse(Nil)
      }
      else Nil
      val effs3 = if(""".*\.Action$""".r.findAllIn(buildPath(fun.symbol)).hasNext)
        List(MyIOEffect(List(MyIOMyNoIo())))
      else Nil

      val effs = effs1 ++ effs2 ++ effs3
      // Folds from bottom with join; None means no rule matched, unlike Some(bottom).
      if(effs.length > 0)
        Some(effs.foldLeft(bottom){(feff, eff) => join(eff, feff)})
      else
        None
    }
    tree match {
      case _: Apply | _: TypeApply =>
        obtain(tree)
      case _: Ident | _: Select if tree.symbol != null && tree.symbol.isMethod =>
        obtain(tree)
      case _: Ident | _: Select if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage =>
        obtain(tree)
      case _ =>
        None
    }
  }

  /**
   * Looked up lazily on first use by toType in toAnnotation; each names the marker trait used to
   * nest one argument list.
   */
  lazy val barMyIoTrait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$myIo"))
  lazy val barMySub1Trait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$mySub1"))
  lazy val barMySub2Trait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$mySub2"))
  lazy val barMySub3Trait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$mySub3"))
  lazy val barMySmallest1Trait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$mySmallest1"))
  lazy val barMySmallest2Trait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$mySmallest2"))
  lazy val barInputTrait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$input"))
  lazy val barOutputTrait = rootMirror.getClassByName(newTypeName("scala.annotation.effects.$output"))
}
