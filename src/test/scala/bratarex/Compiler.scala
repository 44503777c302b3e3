package bratarex

import java.io.File
import scala.reflect.internal.util.BatchSourceFile
import scala.reflect.io.VirtualDirectory
import scala.tools.nsc.reporters.StoreReporter
import scala.tools.nsc.{Global, Settings}

/** Compiles sources in-process with the plug-in loaded from the built classes, as scalac loads it. */
object Compiler {
  private def location(c: Class[_]) = new File(c.getProtectionDomain.getCodeSource.getLocation.toURI).getPath

  // Surefire's manifest-only jar hides the classpath, so it is taken from where the classes were loaded.
  private val classes = location(classOf[EffectPlugin])
  private val library = location(classOf[Option[_]])

  private val header = "import scala.annotation.effects._\n"

  /** The error messages of the compilation of the sources, each after the annotations' import and
   *  prefixed with its line.
   */
  def errors(sources: List[String], out: Option[File] = None, classpath: List[String] = Nil): List[String] = {
    val settings = new Settings
    settings.classpath.value = (classes :: library :: classpath).mkString(File.pathSeparator)
    settings.plugin.value = List(classes)
    out.fold(settings.outputDirs.setSingleOutput(new VirtualDirectory("out", None)))(dir => settings.outdir.value = dir.getPath)
    val reporter = new StoreReporter
    val global = new Global(settings, reporter)
    new global.Run().compileSources(sources.zipWithIndex.map { case (s, i) => new BatchSourceFile(s"Test$i.scala", header + s) })
    reporter.infos.toList.filter(_.severity == reporter.ERROR).map(i => s"${i.pos.line}: ${i.msg}")
  }

  /** The methods whose declared effect is too small. */
  def failing(sources: String*): Set[String] =
    errors(sources.toList).map(m => """effect of (\S+) is larger""".r.findFirstMatchIn(m).fold(m)(_.group(1))).toSet
}
