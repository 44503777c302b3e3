package bratarex.simpleseio

import bratarex._

abstract class SimpleSEIODomain extends EffectDomain {

  import global._

  // Effect lattice with simple I / O

  lazy val lattice: SimpleSEIOLattice { val global: SimpleSEIODomain.this.global.type } = new SimpleSEIOLattice {
    val global: SimpleSEIODomain.this.global.type = SimpleSEIODomain.this.global
  }

  import lattice._

  lazy val annotationClasses: List[Symbol] = List(simpleSENoIOClass, simpleSEOutputClass, simpleSEInputClass, simpleSESubinputClass)

  /** From a list of annotations, extract the effect specified.
   *  Otherwise return the given default effect.
   *
   *  @param annots the annotations
   *  @param default the effect used when no effect annotation is present
   *  @return the effect associated with the annotations
   */
  def parseAnnotationInfos(annots: List[AnnotationInfo], default: => Effect): Effect = {
    // Annotations of any other class are ignored. If none remain, the default is used.
    val anns = annots filter (x => annotationClasses contains x.atp.typeSymbol)

    if (anns.isEmpty) default
    else {
      (bottom /: anns) ((eff, annot) => {
        val effectType = if (annot.atp.typeSymbol == simpleSENoIOClass) {
          SimpleSEIOSimpleSENoIO()
        } else if (annot.atp.typeSymbol == simpleSEOutputClass) {
          SimpleSEIOSimpleSEOutput()
        } else if (annot.atp.typeSymbol == simpleSEInputClass) {
          SimpleSEIOSimpleSEInput()
        } else /*check simpleSESubinputClass */ {
          SimpleSEIOSimpleSESubinput()
        }

        // The unknown flag comes from the default, so the by-name default is evaluated even when
        // effect annotations are present. Each annotation is joined into a result that starts at
        // bottom, so two annotations give the join of both effects.
        join(eff, SimpleSEIOEffect(List(effectType), default.unknown))
      })
    }
  }

  /** Translate an effect into the corresponding annotations,
   *  adding the unknown annotation when the effect is unknown.
   */
  def toAnnotation(eff: Effect): List[AnnotationInfo] = {
    /** Collects the innermost type arguments of a type.
     */
    def exceptionsOf(tp: Type): List[Type] = tp match {
      case TypeRef(_, _, args) if args.size > 0 => args.flatMap(tp => exceptionsOf(tp))
      case _ => List(tp)
    }

    /** Translate an effect type into an annotation.
     *
     *  @param eff input effect type
     *  @return corresponding annotation
     */
    def toAnnotationInfo(eff: SimpleSEIOType): AnnotationInfo = eff match {
      case SimpleSEIOSimpleSENoIO() => AnnotationInfo(simpleSENoIOClass.tpe, Nil, Nil)
      case SimpleSEIOSimpleSEOutput() => AnnotationInfo(simpleSEOutputClass.tpe, Nil, Nil)
      case SimpleSEIOSimpleSESubinput() => AnnotationInfo(simpleSESubinputClass.tpe, Nil, Nil)
      case SimpleSEIOSimpleSEInput() => AnnotationInfo(simpleSEInputClass.tpe, Nil, Nil)
    }

    /** Helper function to build a type corresponding to a list of effects.
     */
    def toType(eff: List[Type], barTrait: Symbol): Type = eff match {
      case Nil => nothingType
      case x::Nil => x
      case x::xs => typeRef(barTrait.tpe.prefix, barTrait, List(x, toType(xs, barTrait)))
    }

    val l = eff.tps map (e => toAnnotationInfo(e))

    // The unknown marker is appended after the effect annotations.
    if (eff.unknown) l ++ List(AnnotationInfo(unknownClass.tpe, Nil, Nil))
    else l
  }

  /** Given a tree and its resulting effects, updates the effects depending on the type of
   *  operation currently analyzed.
   *
   *  @param tree The current tree
   *  @param eff The effect associated to the tree
   *  @param rtpe The type of the tree
   *  @return The updated effect
   */
  override def updateEffect(tree: Tree, eff: Effect, rtpe: Type): Effect = {
    // Effect annotations are removed so the result type is compared without them.
    val resultType = removeAllEffectAnnotations(rtpe)

    def obtainApply(tree: Tree) = {
      // Multiple parameter lists are flattened. For f[T](a)(b), targs is [T] and argss is [a.tpe,
      // b.tpe].
      val treeInfo.Applied(fun, tparams, vparamss) = tree
      val targs = tparams.map(t => t.tpe)
      val argss = vparamss.flatten.map(t => t.tpe)
      obtain("call", tree, fun, targs, argss)
    }

    def obtainDef(tree: Tree) = {
      val targs = tree.symbol.typeParams.map(_.tpe)
      val DefDef(mods, name, tparams, vparamss, tpt, rhs) = tree
      val argss = vparamss.flatten.map(_.symbol.tpe)
      obtain("def", tree, tree, targs, argss)
    }

    /** Adds the effects of the primitive I/O operations recognized by their path.
     *
     *  @param operation "call" for an application, "def" for a definition
     *  @param tree input tree
     *  @param fun the applied or defined function
     *  @param genericParams the type arguments
     *  @param params the parameter types
     *  @return the resulting effect
     */
    def obtain(operation: String, tree: Tree, fun: Tree, genericParams: List[Type], params: List[Type]) = {
      val eff0 = 
        // The regex is anchored only at the end, so any path that ends in scala.Predef.read plus a
        // dot-free suffix matches. The Some is always defined, so a match replaces eff with Input
        // instead of joining the two.
        if (operation == "call" && """scala\.Predef\.read[^.]*$""".r.findAllIn(buildPath(fun.symbol)).hasNext) {
          (for (r <- Some(resultType))
           yield SimpleSEIOEffect(List(SimpleSEIOSimpleSEInput()))) getOrElse eff
        } else eff
      
      val eff1 =
        // An Output effect is produced only when the first parameter type conforms to String. With
        // no arguments or another type, eff0 is kept.
        if (operation == "call" && """fakePrint$""".r.findAllIn(buildPath(fun.symbol)).hasNext) {
          (for (p1 <- params.lift(0) if p1 <:< definitions.StringClass.tpe)
           yield SimpleSEIOEffect(List(SimpleSEIOSimpleSEOutput()))) getOrElse eff0
        } else eff0
      
      val eff2 =
        // A readM match overrides everything computed so far, whatever the parameters are. Later
        // steps win, so keep this order.
        if (operation == "call" && """readM$""".r.findAllIn(buildPath(fun.symbol)).hasNext) {
          SimpleSEIOEffect(List(SimpleSEIOSimpleSEInput()))
        } else eff1

      val eff3 =
        if (operation == "def" && """scala\.Predef\.read[^.]*$""".r.findAllIn(buildPath(fun.symbol)).hasNext) {
          (for (p1 <- params.lift(0); r <- Some(resultType))
           yield SimpleSEIOEffect(List(SimpleSEIOSimpleSEInput()))) getOrElse eff2
        } else eff2

      eff3
    }

    tree match {
      // function application
      case Apply(_, _) | TypeApply(_, _) => obtainApply(tree)
      // The symbol can be null here, so it is checked before isMethod. Packages are excluded in
      // the next case.
      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isMethod => obtainApply(tree)
      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage => obtainApply(tree)

      // function definition
      case DefDef(_, _, _, _, _, _) => obtainDef(tree)

      // Trees that are neither applications nor definitions keep their incoming effect.
      case _ => eff
    }
  }

  /** Adjust the current bottom-up result for the given tree.
   *  @param tree the currently analyzed tree
   */
  override def adjust(tree: Tree): Tree = {
    super.adjust(tree)

    tree match {
      // Function definition
      case d@DefDef(_, _, _, _, _, body) => {
        // Inject effects
        // Substitute the views... function effect
        if ("""views\.html\.dummy\.apply$""".r.findAllIn(buildPath(tree.symbol)).hasNext) {
          adjustChildren(tree, SimpleSEIOEffect(List(SimpleSEIOSimpleSENoIO())))
        }
        
        if ("""views\.html\.foo\.apply$""".r.findAllIn(buildPath(tree.symbol)).hasNext) {
          val genericParams = tree.symbol.typeParams.map(_.tpe)
          // Without a type parameter, the children get bottom instead of NoIO.
          val newEff = 
            (for (g1 <- genericParams.lift(0))
             yield SimpleSEIOEffect(List(SimpleSEIOSimpleSENoIO()))
            ) getOrElse bottom

          adjustChildren(tree, newEff)
        }
      }
      case _ =>
    }

    tree
  }

  override def neededEffect(tree: Tree): Option[Effect] = {
    def obtain(tree: Tree) = {
      val treeInfo.Applied(fun, targs, argss) = tree

      val effs =
        List()

      if (effs.length > 0) {
        Some((bottom /: effs) ((feff, eff) => join(feff, eff)))
      } else None
    }

    tree match {
      // function application
      case Apply(_, _) | TypeApply(_, _) => obtain(tree)
      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isMethod => obtain(tree)
      case Ident(_) | Select(_, _) if tree.symbol != null && tree.symbol.isModule && !tree.symbol.isPackage => obtain(tree)

      case _ => None
    }
  }
}
