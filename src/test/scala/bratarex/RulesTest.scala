/*
 * Checks the order of each domain's lattice and the effects given to particular callees, including
 * nested definitions, lambdas and parameterless methods, by listing exactly the methods whose
 * declared effect is too small.
 */
package bratarex

import org.junit.Assert._
import org.junit.Test

class RulesTest {
  @Test def simpleSEIOOrder(): Unit = {
    // subinput under input and noIO under output pass; input under subinput and output under input
    // fail; joined passes because it declares both.
    assertEquals(Set("inputInSubinput", "outputInInput"), Compiler.failing("""
      object A {
        def fakePrint(s: String): Unit = ()
        def subinput(): Unit @simpleSESubinput = ()
        def input(): Unit @simpleSEInput = ()
        def noIO(): Unit @simpleSENoIO = ()
        def subinputInInput(): Unit @simpleSEInput = subinput()
        def inputInSubinput(): Unit @simpleSESubinput = input()
        def noIOInOutput(): Unit @simpleSEOutput = noIO()
        def outputInInput(): Unit @simpleSEInput = fakePrint("x")
        def joined(): Unit @simpleSEOutput @simpleSEInput = { fakePrint("x"); input() }
      }"""))
  }

  @Test def simpleTPIOOrder(): Unit = {
    // subinput[String] fits input[Any] but not input[Int]; twoTypes declares both types its calls
    // read.
    assertEquals(Set("subinputInNarrowInput", "inputInSubinput", "outputInInput"), Compiler.failing("""
      object A {
        def fakePrint(s: String): Unit = ()
        def readM(): Int = 0
        def subinput(): Unit @simpleTPSubinput[String] = ()
        def noIO(): Unit @simpleTPNoIO = ()
        def subinputInInput(): Unit @simpleTPInput[Any] = subinput()
        def subinputInNarrowInput(): Unit @simpleTPInput[Int] = subinput()
        def inputInSubinput(): String @simpleTPSubinput[Any] = scala.Predef.readLine()
        def noIOInOutput(): Unit @simpleTPOutput = noIO()
        def outputInInput(): Unit @simpleTPInput[Any] = fakePrint("x")
        def twoTypes(): Int @simpleTPInput[String $simpleTPInput Int] = { scala.Predef.readLine(); readM() }
      }"""))
  }

  @Test def myIOOrder(): Unit = {
    // ioInNarrowIo fails because sub's types include Int, which is not below String; ioOutput
    // passes because every kind is below myIo.
    assertEquals(Set("smallestInSub", "subInIo", "subInOutput", "outputInInput", "ioInNarrowIo"), Compiler.failing("""
      object A {
        def noIo(): Unit @myNoIo = ()
        def smallest(): Unit @mySmallest[String, Int] = ()
        def sub(): Unit @mySub[String, Int, Nothing] = smallest()
        def io(): Unit @myIo[String $myIo Int] = sub()
        def smallestInSub(): Unit @mySmallest[Any, Any] = sub()
        def subInIo(): Unit @mySub[Any, Any, Any] = io()
        def ioInNarrowIo(): Unit @myIo[String] = sub()
        def ioOutput(): Unit @myIo[Any] = println("x")
        def subInOutput(): Unit @mySub[Any, Any, Any] = println("x")
        def outputInInput(): Int @output[Any] = scala.Predef.readInt()
        def inputNoIo(): Unit @input[Int] = noIo()
      }"""))
  }

  @Test def simpleDomainsRulesByName(): Unit = {
    // Calls to views.html objects pass under a NoIO declaration although their bodies print, and
    // P.fakePrint with an Int keeps its declared subinput, so only the NoIO callers fail.
    assertEquals(Set("seNonStringNoIO", "tpNonStringNoIO"), Compiler.failing("""
      package views.html {
        object dummy { def apply(): Unit = Test.fakePrint("x") }
        object foo { def apply[T](): Unit = Test.fakePrint("x") }
      }
      object P { def fakePrint(i: Int): Unit @simpleSESubinput @simpleTPSubinput[Int] = () }
      object Test {
        def fakePrint(s: String): Unit = ()
        def seDummy(): Unit @simpleSENoIO = views.html.dummy()
        def tpDummy(): Unit @simpleTPNoIO = views.html.dummy()
        def seFoo(): Unit @simpleSENoIO = views.html.foo[Int]()
        def tpFoo(): Unit @simpleTPNoIO = views.html.foo[Int]()
        def seNonString(): Unit @simpleSESubinput = P.fakePrint(1)
        def tpNonString(): Unit @simpleTPSubinput[Int] = P.fakePrint(1)
        def seNonStringNoIO(): Unit @simpleSENoIO = P.fakePrint(1)
        def tpNonStringNoIO(): Unit @simpleTPNoIO = P.fakePrint(1)
      }"""))
  }

  @Test def myIORulesByName(): Unit = {
    // Expected: find and the two slick calls fail, while the models call, Web2.Action and println
    // of an Int all pass under narrower declarations.
    assertEquals(Set("find", "slickBackend", "slickInsert"), Compiler.failing("""
      package models {
        object User {
          def find(): Int @input[Any] = 1
          def save(s: String): Unit = println(s)
        }
      }
      package app {
        object EffectController { def index(): Unit @myNoIo = println("x") }
      }
      package scala.slick.backend { object Db { def run(): Int = 1 } }
      package scala.slick.lifted { object Q { def insert(v: Int): Int = v } }
      object Web { def Action(): Unit @myNoIo = println("x") }
      object Web2 { def Action(): Unit @output[String] = println("x") }
      object Test {
        def modelCall(): Unit @myNoIo = models.User.save("x")
        def actionCall(): Unit @myNoIo = Web2.Action()
        def slickBackend(): Int @input[Any] = scala.slick.backend.Db.run()
        def slickInsert(): Int @input[String] = scala.slick.lifted.Q.insert(1)
        def printInt(): Unit @myNoIo = println(1)
      }"""))
  }

  @Test def engineRules(): Unit = {
    // Uncalled nested defs and local classes add nothing, a lambda's body counts where it is
    // written, a parameterless call counts, and an unknown callee alone causes no failure.
    assertEquals(Set("nestedCalled", "literal", "parameterless"), Compiler.failing("""
      object A {
        def fakePrint(s: String): Unit = ()
        def out: Unit = fakePrint("x")
        def nested(): Unit @simpleSENoIO = { def inner() = fakePrint("x"); () }
        def nestedCalled(): Unit @simpleSENoIO = { def inner() = fakePrint("x"); inner() }
        def inClass(): Unit @simpleSENoIO = { class L { def m() = fakePrint("x") }; () }
        def literal(): Unit @simpleSENoIO = { val f = () => fakePrint("x"); () }
        def parameterless(): Unit @simpleSENoIO = out
        def unknown(): Long @simpleSENoIO = System.nanoTime()
      }"""))
  }
}
