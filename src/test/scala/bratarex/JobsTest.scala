/*
 * Compiles whole programs with the plugin and checks the error messages for declared effects in
 * each domain, across two compilation units and across separate compilations through class files.
 */
package bratarex

import java.nio.file.{Files, Paths}
import org.junit.Assert._
import org.junit.Test

class JobsTest {
  @Test def simpleSEIOChecksDeclaredEffects(): Unit = {
    val errors = Compiler.errors(List("""
      object A {
        def fakePrint(s: String): Unit = ()
        def readM(): Int = 0
        def printOk(): Unit @simpleSEOutput = fakePrint("x")
        def printBad(): Unit @simpleSENoIO = fakePrint("x")
        def readMOk(): Int @simpleSEInput = readM()
        def readMBad(): Int @simpleSEOutput = readM()
        def readLineOk(): String @simpleSEInput = scala.Predef.readLine()
        def readLineBad(): String @simpleSESubinput = scala.Predef.readLine()
      }"""))
    assertEquals(List(
      "7: effect of printBad is larger than declared: inferred @scala.annotation.effects.simpleSEOutput, declared @scala.annotation.effects.simpleSENoIO",
      "9: effect of readMBad is larger than declared: inferred @scala.annotation.effects.simpleSEInput, declared @scala.annotation.effects.simpleSEOutput",
      "11: effect of readLineBad is larger than declared: inferred @scala.annotation.effects.simpleSEInput, declared @scala.annotation.effects.simpleSESubinput"),
      errors)
  }

  @Test def simpleTPIOChecksDeclaredEffects(): Unit = {
    // readLine is input of String and readM is input of Int, so each fails when declared with the
    // other's type.
    assertEquals(Set("readLineBad", "readMBad"), Compiler.failing("""
      object A {
        def readM(): Int = 0
        def readLineOk(): String @simpleTPInput[String] = scala.Predef.readLine()
        def readLineBad(): String @simpleTPInput[Int] = scala.Predef.readLine()
        def readMOk(): Int @simpleTPInput[Int] = readM()
        def readMBad(): Int @simpleTPInput[String] = readM()
      }"""))
  }

  @Test def myIOChecksDeclaredEffects(): Unit = {
    // println is output and readInt is input of Int; readIntBad fails because Int is not a subtype
    // of String.
    assertEquals(Set("printBad", "readIntBad"), Compiler.failing("""
      object A {
        def printOk(): Unit @output[String] = println("x")
        def printBad(): Unit @input[String] = println("x")
        def readIntOk(): Int @input[Int] = scala.Predef.readInt()
        def readIntBad(): Int @input[String] = scala.Predef.readInt()
      }"""))
  }

  @Test def inferredEffectsReachDeclaredCallers(): Unit = {
    // ping and pong call each other across two units; the fixpoint gives both the output, so
    // tooSmall fails while enough passes.
    assertEquals(Set("tooSmall"), Compiler.failing("""
      object A {
        def ping(n: Int): Unit = if (n > 0) B.pong(n - 1)
        def tooSmall(): Unit @simpleSENoIO = ping(3)
      }""", """
      object B {
        def fakePrint(s: String): Unit = ()
        def pong(n: Int): Unit = { A.ping(n); fakePrint("x") }
        def enough(): Unit @simpleSEOutput = A.ping(3)
      }"""))
  }

  @Test def inferredEffectsAreReadBackFromClassFiles(): Unit = {
    // The first compilation writes classes here, including effects written into unannotated
    // signatures.
    val out = Files.createTempDirectory(Paths.get("target"), "effects").toFile
    assertEquals(Nil, Compiler.errors(List("""
      object Lib {
        def fakePrint(s: String): Unit = ()
        def both(): Int @myIo[String $myIo Int] = { println("x"); scala.Predef.readInt() }
        def inferredBoth() = both()
        def output() = fakePrint("x")
        def outputUnknown() = { fakePrint("x"); System.nanoTime() }
      }"""), Some(out)))
    // The second compilation reads Lib only from class files, so these effects come from the
    // annotations written by the first.
    val errors = Compiler.errors(List("""
      object Use {
        def bothOk(): Int @myIo[String $myIo Int] = Lib.inferredBoth()
        def bothBad(): Int @myIo[String] = Lib.inferredBoth()
        def output(): Unit @simpleSENoIO = Lib.output()
        def outputUnknown(): Long @simpleSENoIO = Lib.outputUnknown()
      }"""), classpath = List(out.getPath))
    // outputUnknown calls System.nanoTime, which has no annotations, so it is unknown; these
    // failures come from the elements, since lte ignores the flag.
    assertEquals(List(
      "5: effect of bothBad is larger than declared: inferred @scala.annotation.effects.myIo[String $myIo Int] @scala.annotation.effects.unknown, declared @scala.annotation.effects.myIo[String] @scala.annotation.effects.unknown",
      "6: effect of output is larger than declared: inferred @scala.annotation.effects.simpleSEOutput, declared @scala.annotation.effects.simpleSENoIO",
      "7: effect of outputUnknown is larger than declared: inferred @scala.annotation.effects.simpleSEOutput @scala.annotation.effects.unknown, declared @scala.annotation.effects.simpleSENoIO @scala.annotation.effects.unknown"),
      errors)
  }
}
